package com.syvitia.sdk;

/**
 * The values the SDK is configured with.
 */
public class IGGSDKConstant {

    /** The family of servers the game belongs to. */
    public enum IGGFamily {
        IGG, FP
    }

    /** The data centres: SND is the main one, TW, SG and EU the regional ones. */
    public enum IGGIDC {
        SND, TW, SG, EU
    }

    public enum CDNType {
        STATIC_ADDRESS, DYNAMIC_ADDRESS
    }

    public enum IGGAppConfigContentFormat {
        XML, JSON
    }

    /** The payment gateway hosts. */
    public enum PayDNS {
        PAY_SKYUNION, PAY_APP_IGG
    }

    /** The store a purchase is made in. */
    public enum PaymentType {
        GOOGLE_PLAY, BAZAAR
    }

    /** A normal purchase, or the repayment of an order found fraudulent. */
    public enum orderType {
        NORMAL, FRAUD_REPAY
    }

    /** Whom a push message is for; CRM messages carry an "m_crm" part. */
    public enum PushMessageBusinessType {
        CRM
    }
}
