/*
 * Appends one line of text to a log writer's view; it runs on the UI thread.
 */
package common;

import app.terminal.LogWriter;

public final class LogAppendTask implements Runnable {
    public final LogWriter writer;
    public final String text;
    public final int taskId;

    public LogAppendTask(LogWriter writer, String text, int taskId) {
        this.writer = writer;
        this.text = text;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        writer.logView.append(text + "\n");
    }
}
