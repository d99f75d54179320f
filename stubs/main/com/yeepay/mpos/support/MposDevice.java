/* Stand-in for the payment host's plug-in interface (com.yeepay.mpos.support), which the host program hands in; not served, so only what the driver uses is written here. */
package com.yeepay.mpos.support;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MposDevice {
    boolean addICCParameter(byte[] binTags);

    void addParameter(DeviceParamter paramKey, String paramValue);

    void addParameters(Map<DeviceParamter, String> paramMap);

    boolean addPulbicKey(byte[] rid, byte[] key);

    byte[] calMac(byte[] data);

    boolean clearAllAID();

    boolean clearAllCAPublicKey(byte[] rid);

    void destory();

    void disconnect();

    Date getDeviceDate();

    String getDeviceSn();

    int getIncreaseFlowNo();

    MposLCD getLCD();

    MPosCardReader getMposCardReader();

    String getParameter(DeviceParamter paramKey);

    Map<DeviceParamter, String> getParameters(List<DeviceParamter> params);

    MposPrinter getPrinter();

    MposStore getStore();

    boolean hasLCD();

    boolean hasPinKeyboard();

    boolean hasPrinter();

    boolean isAlive();

    boolean loadMasterKey(byte[] key, byte[] checkValue);

    byte[] loadMasterKey(byte[] masterKey);

    boolean loadWorkingKey(MposWorkingKeyType keyType, byte[] key, byte[] checkValue);

    void setDeviceDate(Date date);
}
