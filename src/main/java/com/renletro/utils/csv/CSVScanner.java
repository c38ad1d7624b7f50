package com.renletro.utils.csv;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVScanner {
  
  private final static Logger logger = LogManager.getLogger(CSVScanner.class);
  
  public final static char DEFAULT_DELIMITER = ',';
  public final static char DEFAULT_ESCAPE    = '"';
  public final static char COMMENT           = '#';
  
  public enum Event { 
    NEW_LINE,
    FIELD,
    COMMENT,
    NULL_FIELD,
    END;
  }

  private enum ScanState {
    SCANNING,
    IN_FIELD,
    IN_ESCAPED_FIELD;
  }

  public enum StreamState {
    START_OF_STREAM,
    ESCAPE,
    CHAR,
    WHITESPACE,
    DELIMITER,
    PAUSED,
    END_OF_LINE,
    END_OF_STREAM;
  }
  
  int maxBufferSize = 4096;
  private BufferedReader    reader;
  private char[]            buffer         = new char[maxBufferSize];
  private int               bufferSize     = 0;
  private int               position;
  private StringBuilder     cached         = new StringBuilder(24);
  private char              escape         = DEFAULT_ESCAPE;
  private char              delimiter      = DEFAULT_DELIMITER;
  private char              current        = '\0';
  private char              next           = '\0';
  private boolean           ignoreWhitespace;
  /**
   * Counts only lines that held at least one field; blank lines and comment lines do not advance
   * it.
   */
  private int               lineNumber     = 0;
  /**
   * -1 means no field has started on the current line, so the first field is 0. Together with
   * lineNumber it forms the [line:field] position in error messages.
   */
  private int               fieldIndex     = -1;
  private StreamState       streamState    = StreamState.START_OF_STREAM;
  private ScanState         scanState;

  /**
   * Creates a new CSVScanner to read the CSV data from the {@link InputStream} using the platform default charset.
   * 
   * @param stream
   */
  public CSVScanner(InputStream stream) {
    if (null == stream) {
      throw new NullPointerException("Null InputStream, cannot scan as CSV!");
    }
    // Uses the platform default charset.
    reader = new BufferedReader(new InputStreamReader(stream));
  }

  /**
   * Creates a new CSVScanner to read the CSV data from the {@link InputStream} with the 
   * specified character set (UTF-8 if none is given).
   * 
   * @param stream
   * @param characterSet
   * @throws UnsupportedEncodingException if the named charset is not supported
   */
  public CSVScanner(InputStream stream, String characterSet) throws UnsupportedEncodingException {
    if (null == stream) {
      throw new NullPointerException("Null InputStream, cannot scan as CSV!");
    }
    if (null == characterSet || 0 == characterSet.length()) {
      characterSet = "UTF-8";
    }
    reader = new BufferedReader(new InputStreamReader(stream, characterSet));
  }
  
  /**
   * Creates a new CSVScanner to scan the supplied Reader.  Any reader that is not
   * a {@link BufferedReader} is wrapped in one.
   * 
   *    InputStreamReader reader = new InputStreamReader(in, charsetName);
   *    CSVScanner scanner = new CSVScanner(new BufferedReader(reader));
   * 
   * @param reader
   */
  public CSVScanner(Reader reader) {
    if (null == reader) {
      throw new NullPointerException("Null Reader, cannot scan as CSV!");
    }
    // An existing BufferedReader is used as is, so the scanner and the caller share its read
    // position.
    if (reader instanceof BufferedReader) {
      this.reader = (BufferedReader)reader;
    } else {
      this.reader = new BufferedReader(reader);
    }
  }
  
  public StreamState getStreamState() {
    return streamState;
  }

  public char getEscape() {
    return escape;
  }

  public CSVScanner setEscape(char escape) {
    this.escape = escape;
    return this;
  }

  public char getDelimiter() {
    return delimiter;
  }

  public CSVScanner setDelimiter(char delimiter) {
    this.delimiter = delimiter;
    return this;
  }

  public boolean isIgnoreWhitespace() {
    return ignoreWhitespace;
  }

  public CSVScanner setIgnoreWhitespace(boolean ignoreWhitespace) {
    this.ignoreWhitespace = ignoreWhitespace;
    return this;
  }
  
  /**
   * Returns null rather than "" for an empty field. FIELD events are only issued for non-empty
   * text, so after a FIELD event this is never null.
   */
  public String getField() {
    if (null != cached && 0 != cached.length()) {
      // Consume the currently scanned field
      return cached.toString();
    }
    return null;
  }

  public int getLineNumber() {
    return lineNumber;
  }
  
  public int getFieldIndex() {
    return fieldIndex;
  }
  
  /**
   * Reads events up to the next NEW_LINE or END and returns the line's fields, with null for each
   * NULL_FIELD. Comment events do not end the line, so reading continues into the following one.
   * Once the stream is exhausted, every call returns an empty array.
   */
  public String[] readLine() throws IOException {
    ArrayList<String> line = new ArrayList<String>();
    Event event = null;
    do {
      event = next();
      if (Event.FIELD == event) {
        line.add(getField());
      } else if (Event.NULL_FIELD == event) {
        line.add(null);
      } else if (Event.COMMENT == event) {
        // Ignore Comments
      }
    } while (Event.END != event && Event.NEW_LINE != event);
    
    return line.toArray(new String[line.size()]);
  }
  
  /**
   * Skips the rest of the current line of the scanner.
   * 
   * @throws IOException
   */
  public void skipLine() throws IOException {
    // Steps character by character until a line end or the end of stream.
    while (StreamState.END_OF_LINE != getStreamState() && StreamState.END_OF_STREAM != getStreamState()) {
      nextCharacter();
    }
    // Moves past the line end so the scanner sits on the first character of the next line.
    if (StreamState.END_OF_LINE == getStreamState()) {
      nextCharacter();
    }
    // A line that held fields is counted, and field indexes restart for the next line.
    if (-1 != fieldIndex) {
      lineNumber++;
      fieldIndex = -1;
    }
  }
  
  /**
   * Each call restarts in SCANNING and runs the handlers until one returns an event. A null from a
   * handler means scanState changed and scanning goes on. After END_OF_STREAM every call returns
   * END.
   */
  public Event next() throws IOException {
    Event event = null;
    // Scan for the next field
    if (StreamState.END_OF_STREAM == streamState) {
      return Event.END;
    }

    scanState = ScanState.SCANNING;
    do {
      switch (scanState) {
        case SCANNING: // Analyse State of character to determine if it begins new field.
          event = scanForField();
          break;
          
        case IN_FIELD: 
          event = consumeField();
          break;
          
        case IN_ESCAPED_FIELD:
          event = consumeEscapedField();
          break;
      }
    } while (null == event);
    return event;
  }

  /**
   * Consumes a quoted field; the opening escape has already been skipped. Delimiters, whitespace
   * and line ends inside the quotes are kept literally, so a field may span lines, and CR LF pairs
   * are kept whole. Example: "a""b" yields a"b.
   */
  private Event consumeEscapedField() throws IOException {
    do {
      switch (streamState) {
        case ESCAPE:
          // This is either an escape sequence or the end of an escaped field
          switch (peakAhead()) {
            case ESCAPE: // The first escape character is skipped
              nextCharacter();
              cached.append(current);
              nextCharacter();
              break;
              
            case DELIMITER: // Closing escape followed by a delimiter
              nextCharacter();
              // If the line or stream ends right after the delimiter, PAUSED leaves current on the
              // delimiter so that scanForField emits the trailing empty field.
              if ('\n' == next || '\r' == next || '\0' == next) {
                streamState = StreamState.PAUSED; // Resume scanning at next character
              } else {
                nextCharacter();
              }
              // An empty quoted field ("") is reported as NULL_FIELD, the same as an absent field.
              if (0 == cached.length()) {
                return Event.NULL_FIELD;
              }
              return Event.FIELD;
              
            // Whitespace between the closing escape and the delimiter or line end is dropped.
            case WHITESPACE:
              scanState = ScanState.SCANNING;
              nextCharacter();
              while (StreamState.WHITESPACE == streamState) {
                nextCharacter();
              }
              if (StreamState.DELIMITER == streamState) {
                if ('\n' == next || '\r' == next || '\0' == next) {
                  streamState = StreamState.PAUSED; // Resume scanning at next character
                } else {
                  nextCharacter();
                }
                if (0 == cached.length()) {
                  return Event.NULL_FIELD;
                }
                return Event.FIELD;

              } else if (StreamState.END_OF_LINE == streamState
                      || StreamState.END_OF_STREAM == streamState) {
                if (0 == cached.length()) {
                  return Event.NULL_FIELD;
                }
                return Event.FIELD;
              } else {
                throw new RenletroRuntimeException("Unexpected character '" + current + "' after escaped field: "
                        + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
              }
              
              
            case END_OF_LINE: // Processing will STOP
              scanState = ScanState.SCANNING;
              // Steps onto the line end without passing it, so the next call to next() emits
              // NEW_LINE.
              nextCharacter();
              if (0 == cached.length()) {
                return Event.NULL_FIELD;
              }
              return Event.FIELD;
              
            case END_OF_STREAM: // Closing escape at the end of the stream
              nextCharacter();
              if (0 == cached.length()) {
                return Event.NULL_FIELD;
              }
              return Event.FIELD;
            
            // Any ordinary character after the closing escape is a format error.
            case CHAR:
              throw new RenletroRuntimeException("Unexpected character '" + current + "' after escaped field: "
                                             + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
            default:
              throw new RenletroRuntimeException("Unexpected character '" + current + "' in field starting: "
                                            + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
          }
          break;
          
        case DELIMITER: // Cache the character
          cached.append(current);
          nextCharacter();
          break;

        case WHITESPACE: // Cache the character
          cached.append(current);
          nextCharacter();
          break;
          
        case END_OF_LINE: // Cache the character
          cached.append(current);
          nextCharacter();
          break;

        case END_OF_STREAM: 
          // The closing escape character is missing
          throw new RenletroRuntimeException("Unexpected end of Stream, missing closing escape character in field: "
                                         + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
          
        case CHAR: // Cache the character
          cached.append(current);
          nextCharacter();
          break;

        default:
          throw new RenletroRuntimeException("Unexpected character '" + current + "' in field starting: "
                                         + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
      }
      // Have we reached the end of this field?
      if (ScanState.IN_ESCAPED_FIELD != scanState) {
        return null;
      }
    } while (scanState == ScanState.IN_ESCAPED_FIELD);
    return null;
  }

  /**
   * Consumes an unquoted field starting at current. It stops on a delimiter, line end or end of
   * stream without consuming it, so the next scan sees that character.
   */
  private Event consumeField() throws IOException {
    do {
      // Append characters to the current field until we consume a Delimiter
      switch (streamState) {
        case ESCAPE:
          // Only an escape sequence is allowed in an unescaped field
          switch (peakAhead()) {
            case ESCAPE: // The first escape character is skipped
              nextCharacter();
              cached.append(current);
              nextCharacter();
              break;
              
            default:
              throw new RenletroRuntimeException("Invalid escape character '" + current + "' in field starting: "
                                             + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
          }
          break;
          
        case WHITESPACE:
          if (!ignoreWhitespace) {
            cached.append(current); // The character is part of the field
            nextCharacter();
            
          } else {
            // With ignoreWhitespace set, a whitespace run is buffered and appended only if the
            // field continues after it. Trailing whitespace before a delimiter or line end is
            // therefore dropped: "a  b  ," gives "a  b".
            StringBuilder safe = new StringBuilder(24);
            while (StreamState.WHITESPACE == streamState) {
              safe.append(current);
              nextCharacter();
              // Only keep the whitespace that is internal
              if (StreamState.CHAR == streamState || StreamState.ESCAPE == streamState) {
                cached.append(safe); 
              }
            }
          }
          break;

        case DELIMITER: // This ends the current field
          // A delimiter ends the field - update the scanner state to scan
          streamState = StreamState.PAUSED; // Resume scanning at next character
          if (0 == cached.length()) {
            return Event.NULL_FIELD;
          }
          return Event.FIELD;
          
        // The line end is left unconsumed so that the next call to next() turns it into NEW_LINE.
        case END_OF_LINE: {
          // End of a field and end of a line - return this condition
          if (0 == cached.length()) {
            return Event.NULL_FIELD;
          }
          return Event.FIELD;
        }
          
        case END_OF_STREAM: {
          // Consume no further characters - return what we have
          if (0 == cached.length()) {
            return Event.NULL_FIELD;
          }
          return Event.FIELD;
        }
          
        case CHAR: 
          cached.append(current);
          nextCharacter();
          break;
          
        default:
          throw new RenletroRuntimeException("Unexpected character '" + current + "' in field starting: "
                                         + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
      }
      // Have we reached the end of this field
      if (ScanState.IN_FIELD != scanState) {
        return null;
      }
    } while (scanState == ScanState.IN_FIELD);

    return null;
  }

  /**
   * Starts each field. It clears the previous text, passes over line ends, delimiters and leading
   * whitespace, and switches scanState when a field begins. A null return hands over to the field
   * handler.
   */
  private Event scanForField() throws IOException {
    cached.delete(0, cached.length());
    boolean isComment = false;
    boolean empty = true;
    StringBuilder safe = null;
    do {
      switch (streamState) {
        // if this is an escape or field character, mark the field as started, 
        // checking the next character before moving on
        case ESCAPE:
          scanState = ScanState.IN_ESCAPED_FIELD;
          fieldIndex++;
          // Ensure we do not process the escape character
          nextCharacter();
          break;
          
        case DELIMITER:
          /* For each delimiter the scanner moves into IN_FIELD state
           * as we are in a field, we need to emit an event before
           * moving on.
           */
          scanState = ScanState.IN_FIELD;
          // The delimiter is left in place, so consumeField ends at once with nothing cached. A
          // leading delimiter, or two adjacent delimiters, each produce NULL_FIELD.
          fieldIndex++;
          break;
        
          
        case WHITESPACE: // Collect the leading whitespace
          // Leading whitespace is held aside. It joins the field only when ignoreWhitespace is
          // false and an unquoted field follows; before a quoted field it is always discarded.
          safe = new StringBuilder(8);
          while (StreamState.WHITESPACE == streamState) {
            safe.append(current);
            nextCharacter();
          }
          // Whitespace after a delimiter that runs to the line end is a trailing empty field.
          if (-1 != fieldIndex
           && (StreamState.END_OF_LINE == streamState || StreamState.END_OF_STREAM == streamState)) {
            scanState = ScanState.IN_FIELD;
            fieldIndex++;
          }
          break;

        case END_OF_LINE:
          /* We need to emit a NEW_LINE event at this point so that the
           * reader can operate through the CSV deterministically
           */ 
          nextCharacter();
          if (isComment) {
            // Do not count a comment against a line.
            fieldIndex = -1;
            return Event.COMMENT;
          }

          // Blank and whitespace-only lines give NEW_LINE without advancing lineNumber.
          if (-1 == fieldIndex && empty) {
            // Multiple line-feeds outside a quoted field
            return Event.NEW_LINE;
          }
          // This new line delimits the previous field
          lineNumber++;
          fieldIndex = -1;
          return Event.NEW_LINE;
          
        case END_OF_STREAM:
          logger.debug("Completed reading CSV Stream.");
          // EOF
          if (isComment) {
            return Event.COMMENT;
          }
          return Event.END;
          
        case CHAR:
          empty = false;
          // Only "##" as the first non-blank characters of a line marks a comment. A single '#',
          // or one in a later field, is ordinary text. skipLine leaves the scanner at the start of
          // the next line.
          if (-1 == fieldIndex && COMMENT == current) {
            if (COMMENT == next) {
              // Line is a comment
              isComment = true;
              skipLine();
              safe = null;
              break;
            }
          }
          if (!ignoreWhitespace && null != safe) {
            // We found whitespace at the start of the field because the ignoreWhitespace 
            // flag is false.  Add the preserved whitespace to the cached buffer.
            cached.append(safe);
          }
          scanState = ScanState.IN_FIELD;
          fieldIndex++;
          // NOTE THAT WE DO NOT STEP ON TO THE NEXT CHARACTER!
          // WE ALREADY HAVE THE CHARACTER IN CURRENT!
          break;
          
        case START_OF_STREAM:
          logger.debug("Begin reading CSV Stream...");
          nextCharacter();
          break;
          
        case PAUSED:
          /*
           * If we are paused (i.e. we just read a field delimiter) 
           * and the characters ahead of us are either new-line or 
           * end of stream then an empty field follows the delimiter
           */
          if (delimiter == current) {
            if ('\n' == next || '\r' == next || '\0' == next) {
              // nextCharacter below moves onto the line end, which consumeField then reports as an
              // empty field: "a,\n" gives FIELD a, NULL_FIELD, NEW_LINE.
              scanState = ScanState.IN_FIELD;
              fieldIndex++;
              streamState = StreamState.DELIMITER;
            }
          }
          nextCharacter();
          break;

        default:
          throw new RenletroRuntimeException("Unexpected Parsing State '" + current + "' in field starting: "
                                         + cached + " line [" + lineNumber + ":" + fieldIndex + "]");
      }
      // Have we reached the end of this field
      if (ScanState.IN_FIELD == scanState
       || ScanState.IN_ESCAPED_FIELD == scanState) {
        // End this state, get a new one.
        return null;
      }
    } while (!(ScanState.IN_FIELD == scanState)
          && !(ScanState.IN_ESCAPED_FIELD == scanState));
    return null;
  }

  private StreamState peakAhead() {
    return checkState(next);
  }

  /**
   * Advances one character and refreshes current, next and streamState. Outside quoted fields a CR
   * directly followed by LF is skipped, so the pair gives one END_OF_LINE. A lone CR is a line end
   * on its own.
   */
  private void nextCharacter() throws IOException {
    moveCursor();
    if ((buffer.length - 1) > position) {
      current = buffer[position];
      next = buffer[position+1];
      // Skip the CR of a CR LF pair outside an escaped field
      if (ScanState.IN_ESCAPED_FIELD != scanState
       && '\r' == buffer[position]
       && '\n' == buffer[position+1]) {
        // Repeat test skip CR
        nextCharacter();
      } else {
        setStreamState(checkState(current));
      }
    } else if ((buffer.length - 1) != position) {
        setStreamState(StreamState.END_OF_STREAM);
    } else {
      current = buffer[position];
      next = '\0';
      setStreamState(checkState(current));
    } 
  }

  /**
   * Keeps buffer[position+1] valid as the lookahead. When the cursor is about to land on the last
   * character read, that character is carried into slot 0 of a fresh chunk, and up to
   * maxBufferSize-1 more characters are read after it. Example: with 4096 characters read and
   * position at 4094, buffer[4095] becomes newBuffer[0] and position ends at 0.
   */
  private void moveCursor() throws IOException {
    // Past the data, or nothing read yet, so a fresh chunk is read. At end of input read returns
    // -1 and the zero-filled chunk makes current '\0', which checkState reports as END_OF_STREAM.
    if ((position + 2) > bufferSize) {
      // Need next chunk of data
      char[] newBuffer = new char[maxBufferSize];
      buffer = newBuffer;
      bufferSize = reader.read(buffer);
      if (0 < bufferSize) {
        position = -1;
      }
      
    } else if ((position + 2) == bufferSize) {
      // Carry the last character over into the next chunk
      char[] newBuffer = new char[maxBufferSize];
      newBuffer[0] = buffer[position+1];
      buffer = newBuffer;
      bufferSize = reader.read(buffer, 1, (maxBufferSize - 1));
      // At end of input only the carried character remains.
      if (0 >= bufferSize) {
        bufferSize = 1;
      } else {
        bufferSize++;
      }
      position = -1;
    }
    position++;
  }
  
  /**
   * Entering END_OF_STREAM clears current and next to '\0'.
   */
  private void setStreamState(StreamState newState) {
    if (newState == streamState) {
      return;
    }

    streamState = newState;
    switch (streamState) {
      case END_OF_STREAM:
        current = '\0';
        next    = '\0';
        break;
  
      default:
    }
  }
  
  /**
   * The order matters. Line ends are checked first and then the delimiter, so a space or tab
   * delimiter splits fields rather than being skipped as whitespace. The escape is only recognised
   * when it is none of the earlier kinds.
   */
  private StreamState checkState(char value) {
    if ('\0' == value) {
      return StreamState.END_OF_STREAM; 
      
    } else if ('\r' == value || '\n' == value) {
      return StreamState.END_OF_LINE;
      
    } else if (delimiter == value) {
      return StreamState.DELIMITER;  // Cannot be whitespace

    } else if ('\t' == value) {
      if ('\t' == delimiter) {
        return StreamState.DELIMITER;
      }
      return StreamState.WHITESPACE;
    } else if (Strings.isPrintableSpace(value)) {
      return StreamState.WHITESPACE;
      
    } else if (escape == value) {
      return StreamState.ESCAPE;
      
    } else {
      return StreamState.CHAR;
    }
  }
}
