/*
 * Feeds LineReader characters from a file through a buffered reader. Only a newline ends a line,
 * so a carriage return before it stays in the text.
 */
package com.draratro.telepathy.system.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FileLineReader2 extends LineReader {

	BufferedReader reader = null;
	FileReader fileReader = null;
	
	FileLineReader2(String filePath) throws FileNotFoundException {
		File file = new File(filePath);
		this.fileReader = new FileReader(file);
		this.reader = new BufferedReader(this.fileReader);
	}
	
	FileLineReader2(File file) throws FileNotFoundException {
		this.fileReader = new FileReader(file);
		this.reader = new BufferedReader(this.fileReader);
	}
	
	/**
	 * Closes the buffered reader before the file reader and nulls each field, so a second close
	 * does nothing. readChar must not run after close.
	 */
	public void close() throws IOException {
		if (this.reader != null) {
			this.reader.close();
			this.reader = null;
		}
		if (this.fileReader != null) {
			this.fileReader.close();
			this.fileReader = null;
		}
	}
	
	@Override
	protected boolean isTerminator(char ch) {
		return ch == '\n';
	}

	@Override
	protected int readChar() throws IOException {
		return this.reader.read();
	}

}
