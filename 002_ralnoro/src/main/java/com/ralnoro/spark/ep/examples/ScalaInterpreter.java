/*
 * Runs each command-line argument as a Scala snippet, in order, in one shared interpreter, so
 * later snippets can use names that earlier ones defined. The interpreter's output is captured in
 * an in-memory buffer and printed only after a snippet fails to succeed. Exceptions are printed
 * and the loop goes on.
 */
package com.ralnoro.spark.ep.examples;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;

public class ScalaInterpreter
{
	private static Logger logger = Logger.getLogger(ScalaInterpreter.class);

	private ByteArrayOutputStream interpreterOutput;
	
	public ScalaInterpreter()
	{
		this.interpreterOutput =  new ByteArrayOutputStream();
	}

	private void interpret(IMain interpreter, final String sourceCode)
	{
		try {
		    scala.tools.nsc.interpreter.Results.Result     result;

			result = interpreter.interpret(sourceCode);
			// Success is a singleton object, so an identity comparison suffices; error and
			// incomplete results both print. The buffer is never cleared, so a printout includes
			// all output gathered so far, earlier snippets' output among it.
			if (result != Results.Success$.MODULE$) {
			    interpreter.out().flush();

				String compilerMessage = this.interpreterOutput.toString();

				if ((compilerMessage != null) && (compilerMessage.length() > 0)) {
					System.out.println("Scala compiler messages: [\n"+compilerMessage+"\n]");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private IMain createScalaInterpreter()
	{
        Settings compilerSettings = new Settings();

        compilerSettings.usejavacp().v_$eq(true);
        compilerSettings.deprecation().v_$eq(true);
        compilerSettings.unchecked().v_$eq(true);
        // Allows generated class file names of up to 4096 characters.
        compilerSettings.maxClassfileName().v_$eq(4096);

        // In memory class loading
        VirtualDirectory vDirectory = new VirtualDirectory("InMemory", null);
        compilerSettings.outputDirs().setSingleOutput(vDirectory);

        PrintWriter interpreterWriter = new PrintWriter(this.interpreterOutput);
        IMain interpreter= new IMain(compilerSettings, interpreterWriter);

        // Points the current thread's context loader at the interpreter's loader, so code run
        // later on this thread can resolve the classes it defines.
        interpreter.setContextClassLoader();

        return interpreter;
	}

	private void interpreted(String[] args)
	{
		IMain interpreter = this.createScalaInterpreter();

		for (int i = 0; i < args.length; i++) {
			this.interpret(interpreter, args[i]);
		}
	}

	public static void main(String [] args) throws Exception
	{
		ScalaInterpreter sessionDriver = new ScalaInterpreter();

		sessionDriver.interpreted(args);
	}
}
// End of file
