/*
 * Maps a command id to its handler: -1 gives one shared ServerCommand, and every other id gives
 * null.
 */
package unique.packagename.command;

/**
 * Gives the command of an id; -1 is the command that server events carry.
 */
public class CommandProvider {
    private static final ICommand SERVER_COMMAND = new ServerCommand();

    public static ICommand getCommand(int id) {
        return id == -1 ? SERVER_COMMAND : null;
    }
}
