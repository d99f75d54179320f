/* Stand-in for the payment host's plug-in interface (com.yeepay.mpos.support), which the host program hands in; not served, so only what the driver uses is written here. */
package com.yeepay.mpos.support;

public class MposCardInfo {
    private String account;
    private boolean icCard;
    private byte[] icAID;
    private String icAPPLAB;
    private String icAPPNM;
    private byte[] icATC;
    private String icCardExpDate;
    private String icCardSeqNumber;
    private byte[] icTC;
    private byte[] icTSI;
    private byte[] icTVR;
    private byte[] icTag55Data;
    private byte[] track2Data;
    private byte[] track3Data;

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public void setICCard(boolean icCard) {
        this.icCard = icCard;
    }

    public boolean isICCard() {
        return icCard;
    }

    public void setIcAID(byte[] icAID) {
        this.icAID = icAID;
    }

    public byte[] getIcAID() {
        return icAID;
    }

    public void setIcAPPLAB(String icAPPLAB) {
        this.icAPPLAB = icAPPLAB;
    }

    public String getIcAPPLAB() {
        return icAPPLAB;
    }

    public void setIcAPPNM(String icAPPNM) {
        this.icAPPNM = icAPPNM;
    }

    public String getIcAPPNM() {
        return icAPPNM;
    }

    public void setIcATC(byte[] icATC) {
        this.icATC = icATC;
    }

    public byte[] getIcATC() {
        return icATC;
    }

    public void setIcCardExpDate(String icCardExpDate) {
        this.icCardExpDate = icCardExpDate;
    }

    public String getIcCardExpDate() {
        return icCardExpDate;
    }

    public void setIcCardSeqNumber(String icCardSeqNumber) {
        this.icCardSeqNumber = icCardSeqNumber;
    }

    public String getIcCardSeqNumber() {
        return icCardSeqNumber;
    }

    public void setIcTC(byte[] icTC) {
        this.icTC = icTC;
    }

    public byte[] getIcTC() {
        return icTC;
    }

    public void setIcTSI(byte[] icTSI) {
        this.icTSI = icTSI;
    }

    public byte[] getIcTSI() {
        return icTSI;
    }

    public void setIcTVR(byte[] icTVR) {
        this.icTVR = icTVR;
    }

    public byte[] getIcTVR() {
        return icTVR;
    }

    public void setIcTag55Data(byte[] icTag55Data) {
        this.icTag55Data = icTag55Data;
    }

    public byte[] getIcTag55Data() {
        return icTag55Data;
    }

    public void setTrack2Data(byte[] track2Data) {
        this.track2Data = track2Data;
    }

    public byte[] getTrack2Data() {
        return track2Data;
    }

    public void setTrack3Data(byte[] track3Data) {
        this.track3Data = track3Data;
    }

    public byte[] getTrack3Data() {
        return track3Data;
    }
}
