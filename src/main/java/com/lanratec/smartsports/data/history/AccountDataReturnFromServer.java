/*
 * Server reply to an account call, carrying an error message and a UserId; toString prints both.
 */
package com.lanratec.smartsports.data.history;

public class AccountDataReturnFromServer {
    public String errorMessage;

    public UserId user;

    @Override
    public String toString() {
        return "AccountDataReturnFromServer{" +
                "errorMessage='" + errorMessage + '\'' +
                ", user=" + user +
                '}';
    }
}
