/*
 * Holds one send reply made of a NetResultObject status and a CommandObject. It has the same shape
 * as NetQueryCommand, and each field is null until its setter runs.
 */
package com.valnofen.kt03.business.kt03.obj.net;

public class NetSendCommand {

    private NetResultObject result;
    private CommandObject command;

    public NetResultObject getResult() {
        return result;
    }

    public void setResult(NetResultObject result) {
        this.result = result;
    }

    public CommandObject getCommand() {
        return command;
    }

    public void setCommand(CommandObject command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return "NetSendCommand{" +
                "result=" + result +
                ", command=" + command +
                '}';
    }
}
