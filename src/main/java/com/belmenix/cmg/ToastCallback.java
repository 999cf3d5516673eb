/*
 * Declares the hook that receives an operation's status code and action name.
 */
package com.belmenix.cmg;

interface ToastCallback {
    public void toastStatus(int statusCode, String clientAction);
}
