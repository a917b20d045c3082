/*
 * Builds CSV text one record at a time and writes it through a PrintWriter wrapped around the
 * caller's Writer. The constructors chain down to the five-argument one, which fills in a double
 * quote for both quote and escape and "\n" for the line ending. writeRecord joins fields with the
 * separator and asks needsQuoting whether a field holds a quote, escape, separator or line break.
 * If it does, the field goes through escapeField, which uses appendChar to prefix quote and escape
 * characters. close flushes the printer before closing it and the underlying writer.
 */
package com.evdanor;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A very simple CSV writer.
 */
public class CsvWriter implements Closeable, Flushable {

  private CsvDialect dialect = new DefaultCsvDialect();

  private Writer out;

  private PrintWriter printer;

  private char separator;

  private char quote;

  private char escape;

  private String newline;

  /**
   * Constructs CsvWriter with supplied separator.
   * 
   * @param out
   *          the writer to an underlying CSV source.
   * @param separator
   *          the delimiter to use for separating entries
   */
  public CsvWriter(Writer out, char separator) {
    // Defaults the quote to a double quote, and the next constructor makes the escape a double
    // quote too, so embedded quotes are doubled.
    this(out, separator, '"');
  }

  /**
   * Constructs CsvWriter with supplied separator and quote char.
   * 
   * @param out
   *          the writer to an underlying CSV source.
   * @param separator
   *          the delimiter to use for separating entries
   * @param quote
   *          the character to use for quoted elements
   */
  public CsvWriter(Writer out, char separator, char quote) {
    this(out, separator, quote, '"');
  }

  /**
   * Constructs CsvWriter with supplied separator and quote char.
   * 
   * @param out
   *          the writer to an underlying CSV source.
   * @param separator
   *          the delimiter to use for separating entries
   * @param quote
   *          the character to use for quoted elements
   * @param escape
   *          the character to use for escaping a separator or quote inside a
   *          field
   */
  public CsvWriter(Writer out, char separator, char quote, char escape) {
    this(out, separator, quote, escape, "\n");
  }

  /**
   * Constructs CsvWriter with supplied separator, quote char, escape char and
   * line ending.
   * 
   * @param out
   *          the writer to an underlying CSV source.
   * @param separator
   *          the delimiter to use for separating entries
   * @param quote
   *          the character to use for quoted elements
   * @param escape
   *          the character to use for escaping a separator or quote inside a
   *          field
   * @param newline
   *          the line feed terminator to use
   */
  public CsvWriter(Writer out, char separator, char quote, char escape,
      String newline) {
    this.out = out;
    // Every record is written through this PrintWriter, which reports write errors through
    // checkError instead of throwing, so writeRecord never raises IOException.
    this.printer = new PrintWriter(out);
    this.separator = separator;
    this.quote = quote;
    this.escape = escape;
    this.newline = newline;
  }

  /**
   * Append a character to a string being built, with appropriate escape 
   * characters if a quote or escape character.
   * @param str the string being built
   * @param ch the character to append
   */
  private void appendChar(final StringBuilder str, final char ch) {
    // An escape of 0 turns escaping off. With the default escape equal to the quote, a quote in
    // the field is doubled, so a"b becomes a""b.
    if (escape != 0 && (ch == quote || ch == escape)) {
      str.append(escape).append(ch);
    } else {
      str.append(ch);
    }
  }
  
  /**
   * Does the string need quoting beacuse it contains a quote, seperatopr, escape etc.
   * @param str
   * @return true if it needs quoting.
   */
  private boolean needsQuoting(String str) {
    // Any of these characters forces the field to be quoted and escaped; a field free of them is
    // written unchanged.
    return str.indexOf(quote) != -1 ||
       str.indexOf(escape) != -1 || 
       str.indexOf(separator) != -1 || 
        str.contains("\n") || str.contains("\r");
  }
  
  /**
   * Prefixes every quote and escape character in the field with the escape
   * character. This escaping does not surround the element with quotes.
   *
   * @param nextElement The element to escape.
   * @return the escaped element.
   */
  protected StringBuilder escapeField(final String nextElement) {
    // Separators and line breaks are copied as they are and only quote and escape characters gain
    // a prefix; writeRecord adds the surrounding quotes.
    final StringBuilder str = new StringBuilder(128);
    for (int j = 0; j < nextElement.length(); j++) {
      char ch = nextElement.charAt(j);
      appendChar(str, ch);
    }
    return str;
  }

  /**
   * Write single fields each wrapped in quotes and separated by the separator.
   * Nulls are written as empty fields.
   * 
   * @param record  array of Strings to write
   */
  public void writeRecord(String[] record) {
    // Quotes every non-null field, including ones that need no quoting.
    writeRecord(record, true);
  }

  /**
   * Write single fields separated by the separator. Fields are wrapped in
   * quotes if applyQuotesToAll is set or if they need quoting. Nulls are
   * written as empty fields.
   * 
   * @param record
   *          array of Strings to write
   */
  public void writeRecord(String[] record, boolean applyQuotesToAll) {
    // A null record writes nothing, not even a line ending.
    if (record != null) {
      StringBuilder sb = new StringBuilder(128);
      for (int i = 0; i < record.length; i++) {
        // The separator is appended before the null check, so a null field still keeps its column:
        // {"a", null, "b"} becomes a,,b.
        if (i != 0) {
          sb.append(separator);
        }

        String nextElement = record[i];

        if (nextElement == null)
          continue;

        // This local shadows the quote field: this.quote below is the quote character, while quote
        // here says whether the field needs quoting.
        Boolean quote = needsQuoting(nextElement);
        // A quote character of 0 writes no surrounding quotes, even for fields that need them.
        if ((applyQuotesToAll || quote) && this.quote != 0)
          sb.append(this.quote);
        
        // Only fields that need quoting are escaped. With the defaults, x,"y" becomes "x,""y""",
        // while plain abc under applyQuotesToAll becomes "abc".
        if (quote) {         
          sb.append(escapeField(nextElement));
        } else {
          sb.append(nextElement);
        }
        
        if ((applyQuotesToAll || quote) && this.quote != 0)
          sb.append(this.quote);
      }

      // Each record ends with the configured newline, which is "\n" unless the five-argument
      // constructor set another.
      sb.append(newline);

      printer.write(sb.toString());
    }
  }

  /**
   * Close the underlying writer.
   * 
   * @throws IOException
   *           if bad things happen during the IO
   */
  @Override
  public void close() throws IOException {
    // Flushing first pushes pending output to out before the printer and then out itself are
    // closed.
    flush();
    printer.close();
    out.close();
  }

  /**
   * Flush underlying stream to writer.
   */
  @Override
  public void flush() {
    printer.flush();
  }

}
