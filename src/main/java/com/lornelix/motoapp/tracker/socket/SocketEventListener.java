package com.lornelix.motoapp.tracker.socket;

import io.socket.emitter.Emitter;

public class SocketEventListener extends Emitter implements Emitter.Listener {

    private SocketEventListener.Listener mListener;
    private String mEvent;

    /**
     * The interface Listener.
     */
    public interface Listener {
        /**
         * On event call.
         *
         * @param event the event
         * @param args  the args
         */
        public void onEventCall(String event, Object... args);
    }


    /**
     * Instantiates a new Socket event listener.
     *
     * @param event    the event
     * @param listener the listener
     */
    public SocketEventListener(String event, SocketEventListener.Listener listener) {
        mEvent = event;
        mListener = listener;
    }

    @Override
    public void call(Object... args) {
        if (mListener != null) {
            mListener.onEventCall(mEvent, args);
        }
    }
}
