/*
 * Groups shared constants: HTTP status codes, the two ways of reaching the question page, and VIP
 * kinds whose ordinals travel as ints.
 */
package com.syvitia.crm.module;

public class Constant {

    public interface HttpStatusCodes {
        int OK = 200;
        int BAD_REQUEST = 400;
        int SERVER_ERROR = 500;
    }

    public interface IGGCRMGotoQuestionWayTypes {
        int GOTO_QUESTION_WAY_1 = 1;
        int GOTO_QUESTION_WAY_2 = 2;
    }

    public enum VIPType {
        VIP,
        NO_VIP,
        PROFILE,
    }
}
