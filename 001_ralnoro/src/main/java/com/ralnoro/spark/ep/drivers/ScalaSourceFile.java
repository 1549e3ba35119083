/*
 * Exposes a Scala source file to the Scala reflection API by building a BatchSourceFile over the
 * same AbstractFile and forwarding every content, length and line/offset query to it. Only file()
 * answers directly, returning the stored AbstractFile.
 */
package com.ralnoro.spark.ep.drivers;

import java.io.File;

import scala.reflect.internal.util.BatchSourceFile;
import scala.reflect.internal.util.SourceFile;
import scala.reflect.io.AbstractFile;

public class ScalaSourceFile extends SourceFile {

    private final AbstractFile abstractFile;
    
    /**
     * Delegate for all character and line queries; it is built from abstractFile, so both fields
     * always describe the same file.
     */
    private final BatchSourceFile batchSourceFile;
    
    
    public ScalaSourceFile(AbstractFile absFile) {
        this.abstractFile = absFile;
        this.batchSourceFile = new BatchSourceFile(this.abstractFile);
    }
    
    /**
     * Turns a plain java.io.File into an AbstractFile through scala.reflect.io.File, then builds
     * the delegate exactly as the other constructor does.
     */
    public ScalaSourceFile(File file) {
        scala.reflect.io.File scalaFile = new scala.reflect.io.File(file, null);
        this.abstractFile = AbstractFile.getFile(scalaFile);
        this.batchSourceFile = new BatchSourceFile(this.abstractFile);
    }
    
    
    @Override
    public AbstractFile file() {
        return abstractFile;
    }

    @Override
    public char[] content() {
        return batchSourceFile.content();
    }

    @Override
    public boolean isEndOfLine(int offset) {
        return batchSourceFile.isEndOfLine(offset);
    }

    @Override
    public boolean isLineBreak(int offset) {
        return batchSourceFile.isLineBreak(offset);
    }
    
    @Override
    public boolean isSelfContained() {
        return batchSourceFile.isSelfContained();
    }
    
    @Override
    public int length() {
        return batchSourceFile.length();
    }
   
    /**
     * Line and offset conversions both use the delegate's own line table, so their results agree
     * with lineCount() and lines().
     */
    @Override
    public int lineToOffset(int line) {
        return batchSourceFile.lineToOffset(line);
    }
    
    @Override
    public int offsetToLine(int offset) {
        return batchSourceFile.offsetToLine(offset);
    }

    @Override
    public int lineCount() {
        return batchSourceFile.lineCount();
    }

    @Override
    public scala.collection.Iterator<String> lines(int start, int end) {
        return batchSourceFile.lines(start, end);
    }


}
