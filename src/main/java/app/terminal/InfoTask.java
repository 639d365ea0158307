/*
 * Runs one of four background jobs, chosen by taskId, and reads its three Object fields
 * differently for each job. Cases 0 to 2 query a card terminal through the activity's
 * terminalManager for its battery status, battery level or a set of device-information strings.
 * Each logs its results, or any CardException with its cause, and then posts a MenuEnableTask to
 * the UI thread so the menu item that started the query is enabled again. Any other taskId treats
 * the fields as a Context, an EmojiCompat.InitCallback and a ThreadPoolExecutor, sets up emoji
 * font loading with that executor, and reports any failure to the initializer.
 */
package app.terminal;

import android.content.Context;
import android.view.MenuItem;

import com.obvario.bletest.MainActivity;
import com.obvario.smartcardio.BluetoothTerminalManager;

import java.util.concurrent.ThreadPoolExecutor;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

public final class InfoTask implements Runnable {
    /**
     * The fields are set once in the constructor. For taskId 0 to 2, owner is the MainActivity,
     * payload the CardTerminal and extra the MenuItem. Otherwise they hold the request, the
     * initializer and the executor.
     */
    public final int taskId;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    public InfoTask(Object owner, Object payload, Object extra, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                CardTerminal terminal = (CardTerminal) payload;
                MenuItem menuItem = (MenuItem) extra;
                String message;
                try {
                    activity.logger.log("Getting the battery status (%s)...", terminal.getName());
                    // Blocks with a timeout argument of 10000 until the terminal answers. Any
                    // failure arrives as the CardException caught below.
                    int status = activity.terminalManager.getBatteryStatus(terminal, 10000L);
                    // Maps the returned code to a label, e.g. 3 logs "Battery Status: Full". Any
                    // code outside 0 to 4 logs "Unknown" instead of failing.
                    switch (status) {
                        case BluetoothTerminalManager.BATTERY_STATUS_NOT_SUPPORTED:
                            message = "Not supported";
                            break;
                        case BluetoothTerminalManager.BATTERY_STATUS_NONE:
                            message = "No battery";
                            break;
                        case BluetoothTerminalManager.BATTERY_STATUS_LOW:
                            message = "Low";
                            break;
                        case BluetoothTerminalManager.BATTERY_STATUS_FULL:
                            message = "Full";
                            break;
                        case BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED:
                            message = "USB plugged";
                            break;
                        default:
                            message = "Unknown";
                            break;
                    }
                    activity.logger.log("Battery Status: " + message);
                } catch (CardException e) {
                    String m = e.getMessage();
                    activity.logger.log("Error: %s", m);
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        String causeMessage = cause.getMessage();
                        activity.logger.log("Cause: %s", causeMessage);
                    }
                }

                // The menu item must be changed on the UI thread, so the re-enable is posted
                // there. It runs after both success and failure.
                activity.runOnUiThread(new MenuEnableTask(0, menuItem));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                CardTerminal terminal = (CardTerminal) payload;
                MenuItem menuItem = (MenuItem) extra;
                int batteryLevel;

                try {
                    activity.logger.log("Getting the battery level (%s)...", terminal.getName());
                    batteryLevel = activity.terminalManager.getBatteryLevel(terminal, 10000L);
                    // A negative level is logged as unsupported. Zero and above are printed as a
                    // percentage, e.g. 75 logs "Battery Level: 75%".
                    if (batteryLevel < 0) {
                        activity.logger.log("Battery Level: Not supported");
                    } else {
                        activity.logger.log("Battery Level: %d%%", batteryLevel);
                    }

                } catch (CardException e) {
                    String m = e.getMessage();
                    activity.logger.log("Error: %s", m);
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        String causeMessage = cause.getMessage();
                        activity.logger.log("Cause: %s", causeMessage);
                    }
                }

                activity.runOnUiThread(new MenuEnableTask(1, menuItem));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                CardTerminal terminal = (CardTerminal) payload;
                MenuItem menuItem = (MenuItem) extra;
                // prefixes and propertyIdentifiers are parallel arrays: index i pairs a label with
                // the identifier passed to getDeviceInfo. Both must keep the same order and a
                // length of seven, because the loop bound hard-codes 7.
                String[] prefixes = {"System ID        : ", "Model Number     : ",
                        "Serial Number    : ", "Firmware Revision: ", "Hardware Revision: ",
                        "Software Revision: ", "Manufacturer Name: "};
                int[] propertyIdentifiers = {
                        BluetoothTerminalManager.DEVICE_INFO_SYSTEM_ID,
                        BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING,
                        BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING,
                        BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING,
                        BluetoothTerminalManager.DEVICE_INFO_HARDWARE_REVISION_STRING,
                        BluetoothTerminalManager.DEVICE_INFO_SOFTWARE_REVISION_STRING,
                        BluetoothTerminalManager.DEVICE_INFO_MANUFACTURER_NAME_STRING
                };

                activity.logger.log("Getting the device information (%s)...", terminal.getName());
                for (int i = 0; i < 7; i++) {
                    // The try sits inside the loop, so a CardException on one property is logged
                    // and the remaining properties are still queried.
                    try {
                        String s = activity.terminalManager.getDeviceInfo(terminal,
                                propertyIdentifiers[i], 10000L);
                        // A null string is logged as "Not supported" for that property instead of
                        // printing "null".
                        if (s == null) {
                            activity.logger.log(prefixes[i] + "Not supported");
                        } else {
                            activity.logger.log(prefixes[i] + s);
                        }
                    } catch (CardException e) {
                        String m = e.getMessage();
                        activity.logger.log("Error: %s", m);
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            String causeMessage = cause.getMessage();
                            activity.logger.log("Cause: %s", causeMessage);
                        }
                    }
                }

                activity.runOnUiThread(new MenuEnableTask(2, menuItem));
                break;
            }
            default: {
                Context context = (Context) owner;
                EmojiCompat.InitCallback initializer = (EmojiCompat.InitCallback) payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                try {
                    FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    config.setLoadingExecutor(executor);
                    EmojiCompat.init(config.registerInitCallback(initializer));
                } catch (Throwable e) {
                    initializer.onFailed(e);
                    executor.shutdown();
                }
                break;
            }
        }
    }
}
