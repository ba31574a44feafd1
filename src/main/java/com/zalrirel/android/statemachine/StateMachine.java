/*
 * Runs a state machine whose messages arrive on a Handler bound to a given Looper and go to
 * whichever State is current. Message handling and transitions share this object's lock, so a
 * transition from another thread cannot swap the state mid-message.
 */
package com.zalrirel.android.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.log.AppLog;

public abstract class StateMachine {
    protected State currentState;
    protected State previousState;
    protected Handler handler;
    protected class StateHandler extends Handler {
        public StateHandler(Looper looper) {
               super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }
    /**
     * Leaves handler null, so messages arrive only if the subclass assigns one.
     */
    protected StateMachine() {}
    // 需要保证线程安全，否则currentState会变化导致state.processMessage在不匹配的状态中处理消息。
    protected synchronized void processMessage(Message message) {
        if (isDebugEnabled()) {
            AppLog.debug(getName(), "handleMessage(" + message + (getWhatToString(message.what) != null ? "[" +  getWhatToString(message.what) + "]" : "") + ")");
        }
        // A transition must set currentState before the first message, or this throws
        // NullPointerException.
        currentState.processMessage(message);
    }

    public StateMachine(Looper looper) {
        handler = new StateHandler(looper);
    }

    protected abstract String getName();

    protected String getWhatToString(int what) {
        return null;
    }

    protected boolean isDebugEnabled() {
        return true;
    }

    protected synchronized void transitionTo(State newState) {
        // Moving to the current state runs neither exit nor enter, and previousState keeps its
        // value.
        if (currentState == newState) return;

        if (isDebugEnabled()) {
            AppLog.info(getName(),"move state from " + currentState + " to " + newState);
        }

        // On the first transition there is no old state, so only enter runs and previousState
        // becomes null.
        if (currentState != null) {
            currentState.exit();
        }

        previousState = currentState;
        currentState = newState;
        currentState.enter();

    }
}
