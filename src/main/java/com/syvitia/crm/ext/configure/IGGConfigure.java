package com.syvitia.crm.ext.configure;

/**
 * CRM settings: the push mode, how uploaded pictures are shrunk (sample size and JPEG quality) and
 * which sub category the ticket form preselects.
 */
public class IGGConfigure {

    private static IGGConfigure instance;

    private boolean useGeTui;
    /**
     * Defaults, which nothing in this class changes: decode at half size, JPEG quality 90.
     */
    private int inSampleSize = 2;
    private int quality = 90;
    /**
     * 0 by default, the first sub category.
     */
    private int subSelcetPos;

    /**
     * Created on first use under the class lock.
     */
    public static synchronized IGGConfigure sharedInstance() {
        if (instance == null) {
            instance = new IGGConfigure();
        }
        return instance;
    }

    public boolean isUseGeTui() {
        return useGeTui;
    }

    public void setUseGeTui(boolean useGeTui) {
        this.useGeTui = useGeTui;
    }

    public int getInSampleSize() {
        return inSampleSize;
    }

    public int getQuality() {
        return quality;
    }

    public int getSubSelcetPos() {
        return subSelcetPos;
    }
}
