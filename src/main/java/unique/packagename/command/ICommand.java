/*
 * Contract for command handlers, which receive the event's number and the command's raw data
 * string.
 */
package unique.packagename.command;

import android.content.Context;

/**
 * A command that the server sends inside an event.
 */
public interface ICommand {

    void processCommand(Context context, String number, String data);
}
