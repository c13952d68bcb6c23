package com.syvitia.sdk;

import com.syvitia.sdk.IGGSDKConstant.IGGIDC;

/**
 * The Class IGGStorage.
 * A tool to get urls for file services.
 *
 */
public class IGGStorage {

    private IGGIDC node;

    /**
     * Instantiates a new IGGStorage.
     * @param node the ID Center to use for getting url
     */
    public IGGStorage(IGGIDC node) {
        this.node = node;
    }

    /**
     * Get the node(IDC) this instance used to get url.
     * @return The ID Center.
     */
    public IGGIDC getNode() {
        return node;
    }

    /**
     * Get the url strings from services.
     * @param subPath The sub path after root path
     * @return The url.
     */
    public String getAPIURL(String subPath) {

        String path = "";

        // A null node throws NullPointerException in this switch.
        switch (this.node) {
            case TW:
                // Only the TW node picks its host by family.
                if(IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) {
                    path = IGGURLHelper.getHttpHead() + "tw-storage.partner.example/";
                } else {
                    path = IGGURLHelper.getHttpHead() + "tw-storage.vendor.example/";
                }
                break;
            case SND:
                path = IGGURLHelper.getHttpHead() + "snd-storage.vendor.example/";
                break;
            case SG:
                path = IGGURLHelper.getHttpHead() + "sg-storage.vendor.example/";
                break;
            case EU:
                path = IGGURLHelper.getHttpHead() + "eu-storage.vendor.example/";
                break;
            // An unlisted node gives an empty root, so only subPath is returned.
            default:
                break;
        }

        return path + subPath;
    }

}
