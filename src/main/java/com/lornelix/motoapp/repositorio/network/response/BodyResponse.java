/*
 * Holds the typed data payload nested under body in each answer.
 */
package com.lornelix.motoapp.repositorio.network.response;

public class BodyResponse<T> {

    private T data;

    public T getData() {
        return data;
    }
}
