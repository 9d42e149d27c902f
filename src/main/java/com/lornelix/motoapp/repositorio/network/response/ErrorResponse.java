/*
 * Carries the server's errorMessage text when an answer reports failure.
 */
package com.lornelix.motoapp.repositorio.network.response;

public class ErrorResponse {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
