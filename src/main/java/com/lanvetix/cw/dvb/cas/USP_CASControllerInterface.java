package com.lanvetix.cw.dvb.cas;

/**
 * A conditional access controller. Answers reach the web app through the CAS bridge, except for
 * the info and subscription lists, which are returned as JSON.
 */
public interface USP_CASControllerInterface {

    void changeMaturityLevel(String pin, String level);

    void changePin(String oldPin, String newPin);

    String getInfo();

    void getMaturityLevel();

    String getSubscriptionInfo();

    void lockChannel();

    void toggleParentalRating(String pin);

    void unlockChannel(String pin);

    void verifyPin(String pin);
}
