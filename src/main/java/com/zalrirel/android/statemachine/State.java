package com.zalrirel.android.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine: entered and left on a transition, and handed the messages that
 * arrive while it is current.
 */
public interface State {
    void enter();

    void exit();

    void processMessage(Message message);
}
