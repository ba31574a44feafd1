/*
 * Checks on the main looper that StateMachine.transitionTo runs the old state's exit before the
 * new state's enter, and that a message sent through the machine's handler reaches only the state
 * that is current when it is handled.
 */
package com.zalrirel.android.statemachine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> log = new ArrayList<>();

    /**
     * Each state records its hooks in the shared log under its own name, so the order of all calls
     * can be compared as one list.
     */
    private State state(final String name) {
        return new State() {
            public void enter() { log.add(name + ".enter"); }
            public void exit() { log.add(name + ".exit"); }
            public void processMessage(Message message) { log.add(name + ".msg" + message.what); }
        };
    }

    @Test
    public void transitionRunsExitAndEnterAndMessagesReachOnlyTheCurrentState() {
        StateMachine machine = new StateMachine(Looper.getMainLooper()) {
            @Override
            protected String getName() { return "test"; }
        };
        // There is no previous state before this call, so the expected log starts with a.enter and
        // has no exit before it.
        machine.transitionTo(state("a"));
        machine.transitionTo(state("b"));
        machine.handler.sendEmptyMessage(7);
        // sendEmptyMessage only queues the message. idle() runs what is queued on the main looper,
        // so b.msg7 is logged before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a.enter", "a.exit", "b.enter", "b.msg7"), log);
    }
}
