package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CardTerminals.State;

import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class TerminalsTest {

    @Test
    public void listAndWaitForChangeFollowTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInReader reader = StandInReader.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Clears the static instance so getInstance builds a fresh one for this test's
        // application.
        BluetoothSmartCard.instance = null;
        BluetoothSmartCard smartCard = BluetoothSmartCard.getInstance(app);
        List<CardTerminal> found = new ArrayList<>();
        smartCard.manager.startScan(BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1, found::add);
        // Runs the posted scan results so found::add receives the reader before the scan is
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        smartCard.manager.stopScan();
        CardTerminals terminals = smartCard.getFactory().terminals();
        assertEquals(1, found.size());
        assertEquals(found, terminals.list());
        assertEquals(found, terminals.list(State.CARD_PRESENT));
        // The card found before the first wait counts as inserted, and ends that wait at once.
        assertTrue(terminals.waitForChange(5000));
        assertEquals(found, terminals.list(State.CARD_INSERTION));
        assertFalse(terminals.waitForChange(200));
        assertTrue(terminals.list(State.CARD_INSERTION).isEmpty());

        // Removed once the wait has begun.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            reader.setCardPresent(false);
        }).start();
        assertTrue(terminals.waitForChange(5000));
        assertEquals(found, terminals.list(State.CARD_REMOVAL));
        assertEquals(found, terminals.list(State.CARD_ABSENT));
        assertTrue(terminals.list(State.CARD_INSERTION).isEmpty());

        // A response queued before the call is taken once; the next call waits for its own.
        BluetoothCardTerminal terminal = (BluetoothCardTerminal) found.get(0);
        terminal.onDataReceived(new byte[]{1});
        assertArrayEquals(new byte[]{1}, terminal.receiveData(100));
        assertThrows(TimeoutException.class, () -> terminal.receiveData(100));
    }
}
