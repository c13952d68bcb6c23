/*
 * String tags naming kinds of chat content: text, image, pay, email, confirmation and evaluation.
 */
package com.syvitia.crm.model.ticket.protocol;

public interface ChatContentTypes {
    String TEXT = "text";
    String IMAGE = "image";
    String PAY = "pay";
    String EMAIL = "email";
    String CONFIRMATION = "confirmation";
    String EVALUATION = "evaluation";
}
