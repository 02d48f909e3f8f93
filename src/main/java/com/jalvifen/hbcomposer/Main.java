/*
 * Command-line entry point: checks the operation, extension and folder arguments, prints the
 * version from application.properties, asks ReducerFactory for an Aggregator and runs its
 * process().
 */
package com.jalvifen.hbcomposer;

import java.io.IOException;

public class Main {
	public static void main(String[] cmdArgs) throws IOException {

		if (cmdArgs.length < 3) {
			System.out.println("Usage: java -jar HasselbladComposer.jar <average|median> <3fr|fff> <source-folder>");
			System.exit(1);
		}

		// Only 3fr passes this check, ignoring case, although the stackers also accept FFF.
		if (!cmdArgs[1].equalsIgnoreCase("3fr")) {
			System.out.println("Invalid file extension: "+ cmdArgs[1]);
			System.out.println("Currently supported file extensions is 3fr. Support for fff files is work in progress.");
			System.exit(1);
		}

		String appVersion = AppProperties.getProperty("version");
		System.out.println();
		System.out.println("HBComposer " + appVersion);
		System.out.println("(c) Copyright 2025 by Jordan Example");
		System.out.println();

		new Main().processFiles(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
	}

	private void processFiles(String operation, String ext, String folderName) throws IOException {

		// A null result is treated as an unknown operation and ends the program with status 1.
		Aggregator instance = ReducerFactory.createReducer(operation, ext, folderName);

		if (instance == null) {
			System.out.println("Invalid operation: " + operation);
			System.out.println("Supported operations: average or median");
			System.exit(1);
		} else {
			System.out.println("Processing files in folder: " + folderName);
			instance.process();
		}
	}
}
