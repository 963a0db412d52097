package com.datastax.bdp.tools;

import io.airlift.command.Cli;
import io.airlift.command.Command;
import io.airlift.command.Help;
import io.airlift.command.ParseArgumentsMissingException;
import io.airlift.command.ParseArgumentsUnexpectedException;
import io.airlift.command.ParseCommandMissingException;
import io.airlift.command.ParseCommandUnrecognizedException;
import io.airlift.command.ParseException;
import io.airlift.command.ParseOptionMissingException;
import io.airlift.command.ParseOptionMissingValueException;
import io.airlift.command.model.GlobalMetadata;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Contains base classes and utils used in the implementation
 * of 'dse client-tool'.
 */
public class DseClientToolHelper
{

    /**
     * Needs to be public
     */
    abstract public static class DseClientToolCommand implements Runnable
    {
        /**
         * Filled in by runCommand before run(); null until then.
         */
        public List<String> args;
        public @Inject GlobalMetadata globalMetadata;

        /**
         * Execute the command -- must be implemented by
         * subclasses.  All subclasses should remember
         * to add "@Command(name = XXX)" to allow
         * automatic discovery by airlift.
         */
        public abstract void run();
    }


    /**
     * The name "help" is how airlift routes the help word to this context-aware command.
     */
    @Command(name = "help")
    public static class ContextHelp extends DseClientToolCommand
    {
        @Override
        public void run()
        {
            // args and globalMetadata are set by runCommand just before run, so this prints help
            // scoped to the typed words.
            Help.help(globalMetadata, args);
        }
    }

    /**
     * Runs a command under ordinary conditions
     */
    public static void run(Cli<Runnable> parser, String[] args)
    {
        // Construct a list of the args
        List<String> argsList = Arrays.asList(args);

        // Try to parse the args
        Runnable cmd = null;
        // System.exit(1) ends the process when parsing fails, so cmd is never null on the path
        // that reaches runCommand below.
        try
        {
            // Arrays.asList is fixed-size but only ever read or cut with subList here, so the list
            // and the array stay in step.
            cmd = parser.parse(args);
        }
        catch (ParseException ex)
        {
            // If this fails, we will run help rather than
            // a specific command (this will generate a nicer
            // and more direct error message).
            tryShowHelp(parser, argsList);
            System.exit(1);
        }

        // Exit code 1 marks an expected failure reported as a single message; 2 marks any other
        // exception, printed with its full stack trace.
        try
        {
            runCommand(cmd, parser.getMetadata(), argsList, false);
        }
        catch (DseClientToolException ex)
        {
            System.err.println("Operation failed: " + ex.getMessage());
            System.exit(1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
            System.exit(2);
        }
    }

    /**
     * If 'helpOnly' is specified, only ContextHelp and Help commands will be
     * run (and if we try to run another type of command, nothing will happen).
     */
    private static void runCommand(Runnable cmd,
                                   GlobalMetadata metadata,
                                   List<String> args,
                                   boolean helpOnly)
    {
        // Handle help commands using context help if possible.
        if (cmd instanceof DseClientToolCommand)
        {
            ((DseClientToolCommand)cmd).args = args;
            ((DseClientToolCommand)cmd).globalMetadata = metadata;
            // In help-only mode a parsed ordinary command is skipped, so a help lookup never
            // performs real work.
            if (!helpOnly || (cmd instanceof ContextHelp))
                cmd.run();
        }
        // If there's no context help available, we can still
        // use 'Help' as long as we're okay with also
        // extra help info that comes with it.

        else if (!helpOnly || (cmd instanceof io.airlift.command.Help))
            cmd.run();
    }

    /**
     * Run the 'longest path' of a non-parseable command thats yields the
     * most specific available help information.
     *
     * If running the entire sequence of args fails, we'll retry
     * without the last arg, then without the last two, etc.
     */
    private static void tryShowHelp(Cli<Runnable> parser, List<String> args)
    {
        // Each failed parse recurses on a one-shorter prefix; recursion depth is bounded by the
        // number of args.
        try
        {
            Runnable cmd = parser.parse(args);
            // helpOnly=true: a full parse that succeeds here only runs help commands, never the
            // command itself.
            runCommand(cmd, parser.getMetadata(), args, true);
        }
        catch (ParseArgumentsMissingException
              | ParseCommandMissingException
              | ParseOptionMissingException
              | ParseOptionMissingValueException e)
        {
            // We have a 'valid' path -- that isn't runnable,
            // e.g. a mandatory arg is missing.
            Help.help(parser.getMetadata(), args);
        }
        catch (ParseArgumentsUnexpectedException
              | ParseCommandUnrecognizedException e)
        {
            // Stops at the empty list; if even the empty prefix cannot be parsed, no help is
            // printed and the caller still exits with 1.
            if (!args.isEmpty())
                tryShowHelp(parser, args.subList(0, args.size() - 1));
        }
    }
}
