// Stand-in for brigadier's com.mojang.brigadier.context.CommandContext: a parsed line handed to a command or a suggestion provider.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.lang.invoke.MethodType;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    /**
     * Values are kept by name as they are, whereas brigadier's CommandContext keeps a
     * ParsedArgument per name and returns its result.
     */
    private final Map<String, Object> arguments;
    private final Command<S> command;

    CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!MethodType.methodType(clazz).wrap().returnType().isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) value;
    }

    public Command<S> getCommand() {
        return command;
    }
}
