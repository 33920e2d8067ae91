package com.draratro.telepathy.system.android;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileLineReader extends LineReader {

    FileInputStream fileStream = null;
    BufferedInputStream reader = null;

    FileLineReader(String filePath) throws FileNotFoundException {
        File file = new File(filePath);
        fileStream =  new FileInputStream(file);
        reader = new BufferedInputStream(fileStream);
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }
    }

    @Override
    protected boolean isTerminator(char ch) {
        return (ch == '\n' || ch == '\u0000');
    }

    @Override
    protected int readChar() throws IOException {
        return reader.read();
    }
}
