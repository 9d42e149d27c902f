package com.lornelix.motoapp.repositorio.network.response;

/**
 * Envelope of every MotoApp service answer: {"status": .., "body": {"data": ..}, "error":
 * {"errorMessage": ..}}.
 */
public class Response<T> {

    private boolean status;
    private BodyResponse<T> body;
    private ErrorResponse error;

    public boolean isStatus() {
        return status;
    }

    public BodyResponse<T> getBody() {
        return body;
    }

    public ErrorResponse getError() {
        return error;
    }
}
