/*
 * Converts an object's fields to and from line-based text in which each property is
 * NAME[;params]:value ending in CRLF, wrapped in a configured start and end text. Subclasses
 * supply the field list, type codes, value getters and setters, and a BFields table that maps
 * field ids to names and attribute ids to parameter names; this class drives both directions.
 * encodeObject resets a shared buffer and writes each supported value through writeProperty, which
 * picks Base64, quoted-printable or plain output. decode uses parseField to find one line at a
 * time, maps names and params back to ids, unescapes values with splitValues, and pairs lines that
 * share a group prefix before calling the setters.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.tools.Base64;
import com.vallevel.tools.ImageTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BVObjectEncoder
{
    /**
     * Charset for everything outside the value itself: start and end text, names, parameters and
     * group prefixes; also the fallback when a parsed line has no CHARSET parameter.
     */
    protected String defaultCharset = "US-ASCII";
    /**
     * Start and end text in defaultCharset, written around every encoded object.
     */
    private byte[] prefix;
    private byte[] suffix;

    /**
     * Table consulted by every lookup helper below; while it is null they return false, null or
     * -1, so nothing is encoded as supported and every decoded name is unknown.
     */
    protected BFields fields;
    /**
     * When true, text parameters are written as bare ;A;B instead of ;TYPE=A,B, and parseField
     * joins bare parameters with commas, so params has the same comma form in both directions.
     */
    protected boolean semicolonParams;
    /**
     * Reset at the start of every encodeObject, so one call must finish before the next starts on
     * the same instance.
     */
    protected ByteArrayOutputStream buffer;
    /**
     * Charset for text values; written into the CHARSET parameter whenever quoted-printable output
     * is chosen.
     */
    protected String charset;
    protected byte[] charsetBytes;
    protected boolean sendOnlyJpg;
    
    /**
     * Next number for the G<n>. prefix written by writeProperty; reset to 0 per object so
     * numbering restarts each time.
     */
    protected int groupCounter;

	/**
	 * Tokens shared by the writers and by parseField, which matches them as raw byte prefixes.
	 */
	private static final byte[] typeParam = "TYPE=".getBytes();
	private static final byte[] encodingParam = "ENCODING=".getBytes();
	private static final byte[] charsetParam = "CHARSET=".getBytes();
	
	private static final byte[] base64Token = "BASE64".getBytes();
	private static final byte[] bToken = "B".getBytes();
	private static final byte[] quotedPrintableToken = "QUOTED-PRINTABLE".getBytes();
	
	/**
	 * Used only by decode for quoted-printable values; encoding is done by writeQuotedPrintable.
	 */
	private BQPEncoder qpEncoder;
	
	/**
	 * Uppercase digits for the =XX escapes in quoted-printable output.
	 */
	private static final byte[] hexDigits = "0123456789ABCDEF".getBytes();
	
	

    public BVObjectEncoder(String start, String end, Map<String, String> objectProperties)
    {
        try {
            prefix = start.getBytes(defaultCharset);
            suffix = end.getBytes(defaultCharset);
        }
        catch (Exception e) {
        }

        qpEncoder = new BQPEncoder();
        buffer = new ByteArrayOutputStream(1024);

        // A missing or empty Charset property gives UTF-8; SendOnlyJpg is true only for a value
        // that parses as true, so absent means false.
        charset = objectProperties.get("Charset");
        if (charset == null || charset.length() == 0)
            charset = "UTF-8";
        charsetBytes = charset.getBytes();

        String tmp = objectProperties.get("SendOnlyJpg");
        sendOnlyJpg = Boolean.parseBoolean(tmp);
    }
    
    
    //--------------------------------------------------------------------------------------------
    /**
     * utility functions
     */
    //--------------------------------------------------------------------------------------------

    public BFields getFields()
    {
    	return fields;
    }

    public boolean isSupported(final int field, final int value)
    {
        // With no table every value is unsupported, so encodeObject sends each one to
        // writeSkippedField.
        return (fields != null) ? fields.isSupported(field, value) : false;
    }

    protected final String fieldNameOf(final int field)
    {
        return (fields != null) ? fields.getFieldName(field) : null;
    }

    protected String attributesNameOf(final int field, final int value)
    {
        return (fields != null) ? fields.getAttributesName(field, value) : null;
    }

    private int fieldIdOf(final String field)
    {
        // -1 marks an unknown name, which decode reports as skip reason 0.
        return (getFields() != null) ? fields.getFieldId(field) : -1;
    }

    protected int attributesIdOf(String field, String name)
    {
        return (getFields() != null) ? fields.getAttributesId(field, name) : -1;
    }

	/**
	 * Ids of the fields to encode, in output order; clearFields walks the same list.
	 */
	protected abstract int[] getFieldIds();

	/**
	 * Number of value slots encodeObject visits; each index is passed to getValueId and the value
	 * getters.
	 */
	protected abstract int getValueCount(int field);

	/**
	 * Type codes used by encodeObject, encodeValue and decode: 0 nothing, 1 binary, 2 int, 3 time,
	 * 4 text, 5 string array, 6 extended string; other codes are ignored in both directions.
	 */
	protected abstract int getFieldType(int field);

	/**
	 * Consulted only by decode, when pairing lines that share a group and when flushing unpaired
	 * group entries.
	 */
	protected abstract boolean isGroupingField(int field);

	/**
	 * How many leading entries of a string array appendEscapedValues joins; 1 turns escaping off.
	 */
	protected abstract int getMaxValues(int field);

	/**
	 * Attribute id of a value slot, used for the isSupported check and to look up the parameter
	 * name.
	 */
	protected abstract int getValueId(int field, int valueIndex);

	/**
	 * Id of the companion field that carries a string array's text encoding; getEncodingIndex
	 * gives the array slot holding that entry.
	 */
	protected abstract int getEncodingFieldId(int field);

	protected abstract int getEncodingIndex(int field, int encodingField);

	protected abstract String getTextValue(int field, int valueIndex);

	protected abstract String getExtendedValue(int field, int valueIndex);

	protected abstract long getTimeValue(int field, int valueIndex);

	protected abstract int getIntValue(int field, int valueIndex);

	protected abstract byte[] getBinaryValue(int field, int valueIndex);

	protected abstract String[] getStringArrayValue(int field, int valueIndex);

	/**
	 * Setters called by decode with the attribute id as the second argument; time and int values
	 * arrive as unparsed text.
	 */
	protected abstract void setTextValue(int field, int value, String string);

	protected abstract void setExtendedValue(int field, int value, String name);

	protected abstract void setTimeValue(int field, int value, String position);

	protected abstract void setStringValue(int field, int gscAttribIndex, String string);

	protected abstract void setBinaryValue(int field, int gscAttribIndex, byte[] decode);

	protected abstract void setStringArrayValue(int field, int gscAttribIndex, String[] values);

	protected abstract void clearField(int field);

	/**
	 * Called by encodeObject once per value slot whose attribute is unsupported, with the full id
	 * list and the output stream.
	 */
	protected abstract void writeSkippedField(int[] fields, OutputStream buffer2, int field) throws SyncException;
    
    //--------------------------------------------------------------------------------------------
    /**
     * encode functions
     */
    //--------------------------------------------------------------------------------------------
    protected final byte[] encodeObject() throws SyncException
    {
        // The buffer is reset below as well, so the returned array holds only this object between
        // prefix and suffix.
        groupCounter = 0;
        int[] fields = getFieldIds();

        try {
            buffer.reset();
            buffer.write(prefix);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC ", e);
            throw new SyncException(12);
        }
        catch (Exception e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC ", e);
            throw new SyncException(12);
        }

        int pos = 0;
        // Errors are contained at two levels: a SyncException from one value is logged and the
        // next index is tried, while any other exception, such as from a null string array,
        // abandons the rest of that field.
        while (pos < fields.length) {
            try {
                int nbrValues = getValueCount(fields[pos]);
                int type = getFieldType(fields[pos]);
                String value;

                // type 0: nothing to encode
                if (type == 0) {
                    pos++;
                    continue;
                }

                for (int i = 0; i < nbrValues; i++) {
                    int valueId  = getValueId(fields[pos], i);
                    if (isSupported(fields[pos], valueId)) {
                        try {
                            // type 1: binary value
                            if (type == 1) {
                                byte[] binValue = getBinaryValue(fields[pos], i);
                                if (binValue != null && binValue.length > 0) {
                                    writeProperty(buffer, fields[pos], valueId, null, binValue, null);
                                }
                            }
                            else {
                                // type 5: string array value
                                if (type == 5) {
                                    boolean isValueAdded = false;
                                    int field = fields[pos];
                                    if (isSupported(getEncodingFieldId(field), 0)) {
                                        String stringArray[] = getStringArrayValue(field, i);
                                        int gscAttribIndex = getEncodingIndex(field, getEncodingFieldId(field));
                                        String textEncoding =
                                            stringArray != null && stringArray.length > gscAttribIndex ? stringArray[gscAttribIndex] : null;
                                        StringBuilder str = new StringBuilder(300);
                                        isValueAdded = appendEscapedValues(stringArray, getMaxValues(field), str);

                                        if (isValueAdded) {
                                            writeProperty(buffer, field, valueId, str.toString(), null, textEncoding);
                                        }
                                    }

                                    // This continue moves to the next value index; when nothing
                                    // was added or the encoding field is unsupported, the array
                                    // falls through to encodeValue and is written without a group.
                                    if (isValueAdded) {
                                        if (BPimConnector.LOCAL_DEBUG) {
                                            Log.d(CoreConfig.LOG_TAG, "encodeStringArray ");
                                        }
                                        continue;
                                    }
                                }

                                // Empty or null results write nothing.
                                value = encodeValue(type, fields[pos], i);
                                if (value != null && value.length() > 0) {
                                    writeProperty(buffer, fields[pos], valueId, value, null, null);
                                }
                            }
                        }
                        catch (SyncException ex) {
                            Log.e(CoreConfig.LOG_TAG, ex.getMessage() + ", continue to encode field at position +1", ex);
                        }
                    }
                    else {
                        writeSkippedField(fields, buffer, fields[pos]);
                    }
                }
            }
            catch (Exception ex) {
                Log.e(CoreConfig.LOG_TAG, ex.getMessage() + ", continue to encode other fields", ex);
            }

            // increment pointer for next value
            pos++;
        }

        try {
            buffer.write(suffix);
            // toByteArray returns a copy, so the buffer can be reused by the next call.
            return buffer.toByteArray();
        }
        catch (UnsupportedEncodingException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC ", e);
            throw new SyncException(12);
        }
        catch (IOException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC ", e);
            throw new SyncException(12);
        }
    }

    /**
     * Joins the first maxValues entries with ';', leaving an empty slot for null or empty entries
     * so positions survive, and escapes entries only when there is more than one slot. Returns
     * true if any entry was non-empty. Example: [Doe, null, A;B] with maxValues 3 gives Doe;;A\;B
     * and true. stringArray must be non-null and hold at least maxValues entries.
     */
    private boolean appendEscapedValues(String[] stringArray, int maxValues, StringBuilder str) throws SyncException
    {
        boolean fieldSet = false;
        for (int j = 0; j < maxValues; j++) {
            if (j > 0) {
                str.append(";");
            }
            if ((stringArray[j] != null) && (stringArray[j].length() > 0)) {
                if (maxValues == 1) {
                    str.append(stringArray[j]);
                }
                else {
                    str.append(escape(stringArray[j]));
                }
                fieldSet = true;
            }
        }
        return fieldSet;
    }

    protected String encodeValue(int type, int field, int index) throws SyncException
    {
        String value = null;
        // Types 0, 1 and unknown codes leave null, which encodeObject treats as nothing to write.
        switch (type) {
        case 6:
            value = getExtendedValue(field, index);
            break;
        case 5:
            String[] stringArray = getStringArrayValue(field, index);
            StringBuilder str = new StringBuilder(300);
            boolean isValueAdded = appendEscapedValues(stringArray, getMaxValues(field), str);
            if(isValueAdded) {
                value = str.toString();
            }
            break;
        case 2:
            value = String.valueOf(getIntValue(field, index));
            break;
        case 3:
            value = formatTime(getTimeValue(field, index));
            break;
        case 4:
            value = getTextValue(field, index);
            break;
        default:
            break;
        }
        return value;
    }

    protected final void writeProperty(OutputStream stream, int field,
            int value, String strValue, byte [] encodedValue, String textEncoding)
    throws SyncException
    {
        String name = fieldNameOf(field);
        // A field with no name in the table writes nothing at all.
        if ((name == null) || (name.length() == 0)) {
            return;
        }

        StringBuilder group = null;
        try {
            // Example with groupCounter 3 and encoding field named E: writes G3.E:<textEncoding>
            // CRLF, the property then starts with G3., and groupCounter becomes 4; decode pairs
            // the two lines by group G3.
            if (textEncoding != null && textEncoding.length() > 0) {
                group = new StringBuilder();
            	group.append("G");
            	group.append(groupCounter);
            	groupCounter ++;
            	group.append(".");
            	String field2 = fieldNameOf(getEncodingFieldId(field));
                StringBuilder str = new StringBuilder();
                str.setLength(0);
                str.append(group.toString());
                str.append(field2);
                str.append(":");
                str.append(textEncoding);
                stream.write(str.toString().getBytes(defaultCharset));
                stream.write(((int) '\r'));
                stream.write(((int) '\n'));
            }

            if (group != null && group.length() > 0) {
                stream.write(group.toString().getBytes(defaultCharset));
            }
            stream.write(name.getBytes(defaultCharset));
            String attrName = attributesNameOf(field, value);
            if (attrName != null){
            	stream.write(((int) ';'));
            	// Binary values always get TYPE=; with semicolonParams a text attribute HOME,WORK
            	// becomes ;HOME;WORK instead of ;TYPE=HOME,WORK.
            	if(semicolonParams && encodedValue == null) {
            		attrName=attrName.replace(",", ";");
            	}else{
            		stream.write(typeParam);
            	}
                stream.write(attrName.getBytes(defaultCharset));
            }

            if (encodedValue != null) {
                stream.write(((int) ';'));
                stream.write(encodingParam);
                stream.write(base64Token);
                stream.write(((int) ':'));
                byte[] fileval = encodedValue;
                // A getImageType result of 0 leaves the bytes unconverted even with sendOnlyJpg,
                // and -1 skips Base64, so the bytes after ENCODING=BASE64: are then the raw data.
                int type = ImageTools.getImageType(fileval);
                if (type != 0 && sendOnlyJpg) {
                    byte[] jpgImage = ImageTools.convertToJpeg(fileval);
                    fileval = jpgImage;
                }
                if (type != -1) {
                    fileval = Base64.encode(fileval);
                }

                if (fileval != null) {
                    stream.write(fileval);
                }
            }
            else {
            	// Writes its own optional CHARSET and ENCODING parameters, then the colon and the
            	// value.
            	writeQuotedPrintable(stream,strValue, charset, charsetBytes);

            }
            stream.write(((int) '\r'));
            stream.write(((int) '\n'));
        }
        catch (UnsupportedEncodingException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC", e);
            throw new SyncException(12);
        }
        catch (IOException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC", e);
            throw new SyncException(12);
        }
    }

    // escape ';' and '\' for output
    public static String escape(String s) throws SyncException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] sb;
        try {
            // Works on UTF-8 bytes; bytes of multi-byte characters are all 0x80 or above, so they
            // never match and pass through. Example a;b\c becomes a\;b\\c, which splitValues with
            // splitting turns back.
            sb = s.getBytes("UTF-8");
            for (int i = 0; i < sb.length; i++) {
                if (sb[i] == ';' || sb[i] == '\\') {
                    outputStream.write('\\');
                }

                outputStream.write(sb[i]);
            }
            return outputStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC ", e);
            throw new SyncException(12);
        }
    }
    
	/**
	 * Plain output is used only for values of at most 76 bytes in charset with no byte below 0x20
	 * or above 0x7E; otherwise the value is quoted-printable with charset and encoding parameters.
	 */
	private static void writeQuotedPrintable(OutputStream stream, String value, String charset, byte[] charsetBytes) throws SyncException {
		try {
			boolean bUseQP = false;
			byte[] bytes = value.getBytes(charset);
			for (int i = 0; i < bytes.length; i++) {
				// Java bytes are signed, so every byte of 0x80 or above is negative and is caught
				// by the < 0x20 test.
				if ((bytes[i] < 0x20) || (bytes[i] > 0x7f)) {
					bUseQP = true;
					break;
				}
			}
			if (bytes.length > 76)
				bUseQP = true;

			int bytesWritten = 0;
			if (bUseQP) {
				stream.write(((int) ';'));
				stream.write(charsetParam);
				stream.write(charsetBytes);
				stream.write(((int) ';'));
				stream.write(encodingParam);
				stream.write(quotedPrintableToken);
			}

			stream.write(((int) ':'));
			// Columns are counted from the colon, not from the start of the line.
			for (int i = 0; i < bytes.length; i++) {
				if (bUseQP) {
					if ((bytes[i] == '=') || (bytes[i] < 0x20) || (bytes[i] > 0x7f)) {
						if ((bytes[i] == '\r') || (bytes[i] == '\n')) {
							// CR, LF and CRLF each become one =0D=0A, kept whole so a soft break
							// never splits it.
							bytesWritten = advanceColumn(stream, bytesWritten, 6);
							stream.write('=');
							stream.write('0');
							stream.write('D');
							stream.write('=');
							stream.write('0');
							stream.write('A');
							if ((bytes[i] == '\r') && (i + 1 < bytes.length)&& (bytes[i + 1] == '\n')) {
								i++;
							}
						} else {
							bytesWritten = advanceColumn(stream, bytesWritten, 3);
							stream.write('=');
							// The shift and mask drop sign extension: the UTF-8 bytes C3 A9 become
							// =C3=A9.
							stream.write(hexDigits[(bytes[i] >> 4) & 0x0F]);
							stream.write(hexDigits[bytes[i] & 0x0F]);
						}
					} else {
						bytesWritten = advanceColumn(stream, bytesWritten, 1);
						stream.write(bytes[i]);
					}
				} else {
					// This path only runs for at most 76 bytes, so advanceColumn never inserts a
					// break here.
					bytesWritten = advanceColumn(stream, bytesWritten, 1);
					stream.write(bytes[i]);
				}
			}
		}

		catch (UnsupportedEncodingException e) {
			Log.e(CoreConfig.LOG_TAG, "SYNC ", e);
			throw new SyncException(12);
		} catch (IOException e) {
			Log.e(CoreConfig.LOG_TAG, "SYNC", e);
			throw new SyncException(12);
		}
	}

	/**
	 * Inserts a soft break =CRLF when the next valueLength bytes would pass column 76, then
	 * restarts the count. Example: at 73 a 3-byte escape returns 76 with no break; at 74 it breaks
	 * and returns 3.
	 */
	private static int advanceColumn(OutputStream stream, int bytesWritten, int valueLength) throws IOException {
		if ((bytesWritten + valueLength) > 76) {
			stream.write('=');
			stream.write('\r');
			stream.write('\n');
			bytesWritten = 0;
		}
		return bytesWritten + valueLength;
	}

/**
 * Stops at the first mismatch; if data ends before comp does, the bytes compared so far decide, so
 * a token cut off at the end of data counts as a match.
 */
private static boolean startsWithAt(byte[] data, int pos, byte[] comp)
    {
        int cpos = 0;
        boolean ret = false;
        while (pos < data.length && cpos < comp.length)
        {
            if (data[pos] != comp[cpos])
            {
                return false;
            }
            pos++;
            cpos++;
        }
        ret = true;
        return ret;
    }

    /**
     * Reads the next line from field.position and fills group, name, params, charset, encoding
     * flags and valueStart. On true, position is left on the CR ending the value and decode must
     * step 2 bytes past it. On false, either no colon remained (valueStart -1) or this was the
     * last line, with position still at its start.
     */
    private boolean parseField(byte[] begin, TField field)
    {
        parse:
        while (true) {
            field.name = null;
            field.group = null;
            field.params = null;
            field.base64 = false;
			field.quotedPrintable = false;
			field.charset = null;
			field.valueStart = -1;
            int pos = field.position;
            // position of the CR ending the value, or the end of the data
            int end = -1;
            int semicolonCount = 0;
			// Offsets of each ';' before the colon, then the colon itself at semicolonCount, so
			// parameter i spans semis[i]+1 to semis[i+1].
			int[] semis = new int[10];
            while (end == -1) {
                if (pos >= begin.length) {
                    end = pos;
                } else if (begin[pos] == '\r') {
					// A CR before any colon marks a line with no value: the line start moves past
					// the two-byte CRLF and the scan restarts, which also lets decode continue
					// without stepping over the previous CR.
					if (field.valueStart == -1) {
						field.position = pos + 2;
						semicolonCount = 0;
						pos += 2;
						continue;
					}else if (pos <= 0 || begin[pos-1] != '=' || !field.quotedPrintable) {
						end = pos;
					}
				}else if (field.valueStart == -1) {
                	// Only the first colon counts; later ':' and ';' belong to the value.
                	if (begin[pos] == ':') {
						field.valueStart = pos + 1;
						semis[semicolonCount]=pos;
						//Read params
						for (int i=0;i < semicolonCount;i++) {
							try {
								// Any ENCODING value starting with B sets base64, since B is
								// tested as a prefix; a later TYPE parameter replaces an earlier
								// one.
								if (startsWithAt(begin, semis[i]+1, encodingParam)) {
									if (startsWithAt(begin, semis[i] + encodingParam.length + 1, base64Token)
											|| startsWithAt(begin, semis[i] + encodingParam.length + 1, bToken)) {
										field.base64 = true;
									}else if (startsWithAt(begin, semis[i] + encodingParam.length + 1, quotedPrintableToken)) {
										field.quotedPrintable = true;
									}
								}else if (startsWithAt(begin, semis[i]+1, charsetParam)) {
									field.charset = new String(begin, semis[i] + charsetParam.length + 1,
											semis[i + 1] - semis[i] - charsetParam.length - 1, defaultCharset);
								}else if (startsWithAt(begin, semis[i] + 1, typeParam)) {
									field.params = new String(begin, semis[i] + typeParam.length + 1,
											semis[i + 1] - semis[i] - typeParam.length - 1, defaultCharset);
								}else if (semicolonParams) {
									// Example with semicolonParams: NAME;TYPE=HOME;VOICE: gives
									// params HOME,VOICE.
									if (field.params == null) {
										field.params = new String(begin, semis[i] + 1, semis[i + 1]
											- semis[i] - 1, defaultCharset);
									} else {
										field.params = field.params + "," + new String(begin, semis[i] + 1,
											semis[i + 1] - semis[i] - 1, defaultCharset);
									}
								}
							} catch (UnsupportedEncodingException e) {
								field.position = end + 2;
                            	continue parse;
							}
						}

					}else if (begin[pos] == ';') {// params
						semis[semicolonCount]=pos;
						semicolonCount++;
						// Grows by 10 once full, keeping room at semis[semicolonCount] for the
						// colon.
						if (semicolonCount == semis.length) {
							int[] semis2 = new int[semis.length + 10];
							for (int i = 0; i < semicolonCount; i++) {
								semis2[i] = semis[i];
							}
							semis = semis2;
						}
					}
                }
				pos++;
            }

            if (field.valueStart == -1) {
                // Ignore
                return false;
            }

            try {
				// The name runs from the line start to the first ';' or, without params, to the
				// colon; when the tokenizer yields more than one token on '.', the first is the
				// group.
				String token = new String(begin, field.position, semis[0] - field.position, defaultCharset);
				BStringTokenizer tokenizer = new BStringTokenizer(token,".",true);
				if (tokenizer.countTokens()>1) {
					field.group = tokenizer.nextToken();			
				}
				field.name = tokenizer.nextToken();				
            } catch (UnsupportedEncodingException e) {
                field.position = end + 2;
                continue;
            }
            // With fewer than three bytes left, decode sees valueStart >= position, discards this
            // line and stops.
            if (begin.length - end < 3)
                return false;
            field.position=end;
            return true;
        }
    }

    /**
     * Without splitting, all bytes including backslashes form one string. With splitting, an
     * unescaped ';' ends a value and \; or \\ give ; or \, while other backslashes are kept.
     * Example a\;b;c gives [a;b, c], a; gives [a, ], and an empty range gives null.
     */
    private String[] splitValues(byte[] begin, int start, int end, String charset, boolean splitWithSemicolon)
    {
        ArrayList<String> result = new ArrayList<String>();
        String value;
        ByteArrayOutputStream str = new ByteArrayOutputStream(1024);
        int i, length;

        if (charset == null) {
            charset = defaultCharset;
        }

        i = start;
        length = end;

        while (i < length) {
            if (begin[i] == '\\') {
                if (!splitWithSemicolon) {
                    str.write(begin[i]);
                }
                else {
                    if (length - i < 2)
                        str.write(begin[i]);
                    else {
                        if (begin[i + 1] == ';' || begin[i + 1] == '\\') {
                            str.write(begin[i + 1]);
                            i++;
                        }
                        else {
                            str.write(begin[i]);
                        }
                    }
                }
            }
            else {
                if (splitWithSemicolon && begin[i] == ';') {
                    try {
                        value=new String(str.toByteArray(), charset);
                        result.add(value);
                    }
                    catch (UnsupportedEncodingException e) {
                        // An unsupported charset yields an empty string, so later values keep
                        // their positions.
                        Log.e(CoreConfig.LOG_TAG, "SYNC", e);
                        value = "";
                        result.add(value);
                    }
                    str.reset();
                }
                else {
                    str.write(begin[i]);
                }
            }
            i++;
        }

        if (end > start) {
            try {
                value = new String(str.toByteArray(), charset);
                result.add(value);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(CoreConfig.LOG_TAG, "SYNC", e);
                value = "";
                result.add(value);
            }
        }

        String[] rst = null;

        if (result.size() > 0) {
            rst = new String[result.size()];
            result.toArray(rst);
        }

        return rst;
    }

    private void clearFields()
    {
        int[] fields = getFieldIds();
        if (fields != null) {
            // The loop index is named field; ids of -1 and fields without a supported attribute 0
            // are not cleared.
            for (int field = 0; field < fields.length; field++) {
                if (-1 != fields[field] && isSupported(fields[field], 0)) {
                    clearField(fields[field]);
                }
            }
        }
    }

    /**
     * Decode calls this with the parsed line, field id, attribute id and a reason: 0 unknown name,
     * 1 unknown parameter, 2 unsupported, 3 no value. The default does nothing.
     */
    protected void onFieldSkipped(TField field, int unused1, int unused2, int unused3)
    {
    }

	/**
	 * By default values are not split, so ';' and backslashes reach the setter as written.
	 */
	protected boolean splitsOnSemicolon(int field){ 
		return false;
	}


    
    //--------------------------------------------------------------------------------------------
    /**
     * decode functions
     */
    //--------------------------------------------------------------------------------------------
	protected final int decode(boolean clearObject, byte[] data) {
		// First line seen for each group name, held until a second line with that group arrives.
		HashMap<String, TGroupingField> mapGroup = new HashMap<String, TGroupingField>();

		// With clearObject, supported fields are emptied first, so properties missing from data do
		// not keep old values.
		if (clearObject) {
			clearFields();
		}
		TField tField = new TField();
        tField.position = 0;
		boolean hasRemaining = true;
		while(hasRemaining){
			hasRemaining = parseField(data, tField);
			if (tField.valueStart == -1)
				break;
			// Equal means an empty value such as NAME:; greater means parseField reached the last
			// line without moving position.
			if (tField.valueStart >= tField.position) {
				if (hasRemaining) tField.position += 2;
				continue;
			}

	        int field = fieldIdOf(tField.name);
	        if (field == -1) {
				if (hasRemaining) tField.position+=2;
				// skip reason 0: unknown field
				onFieldSkipped(tField, field, -1, 0);
				continue;
			}

			// params is the TYPE value or the comma-joined bare parameters; null when the line had
			// neither.
			int value = attributesIdOf(tField.name, tField.params);
			if (value == -1) {
				if (hasRemaining) tField.position += 2;
				// skip reason 1: unknown parameter
                onFieldSkipped(tField, field, value, 1);
				continue;
			}

	        // These skips do not advance position; parseField steps over the leftover CRLF itself.
	        if (!isSupported(field, value)) {
				// skip reason 2: unsupported field
				onFieldSkipped(tField, field, value, 2);
				continue;
			}

			if(!tField.base64) {
				String[] valueStrArr;
				if(tField.quotedPrintable) {
					byte[] tmpData=qpEncoder.decode(data, tField.valueStart, tField.position);
					
					valueStrArr = splitValues(tmpData, 0, tmpData.length,
                            tField.charset, splitsOnSemicolon(field));
				}else {
					valueStrArr = splitValues(data, tField.valueStart, tField.position,
                            tField.charset, splitsOnSemicolon(field));
				}
				if (valueStrArr == null || valueStrArr.length <= 0) {
					// skip reason 3: no value
					onFieldSkipped(tField, field, value, 3);
					continue;
				}
				
				boolean validValue = false;
				for (int i = 0; i < valueStrArr.length; i++) {
					if (null != valueStrArr[i] && valueStrArr[i].length() > 0) {
						validValue = true;
						break;
					}
				}
				// Values made only of empty pieces, such as ;;, are dropped without calling
				// onFieldSkipped.
				if (!validValue) continue; 

				if (tField.group != null && tField.group.length() > 0) {
					String[] newStrArr;
                    // For a grouping field the stored line's values are copied into an array one
                    // slot longer, this line's first value goes to the encoding index computed
                    // from the stored field, and the stored field and attribute ids are used.
                    if(this.isGroupingField(this.fieldIdOf(tField.name))) {
						if (!mapGroup.containsKey(tField.group)) {
							TGroupingField tGroupingField = new TGroupingField();
							tGroupingField.fieldId = field;
							tGroupingField.attributeId = value;
							tGroupingField.values = valueStrArr;
							mapGroup.put(tField.group, tGroupingField);
							continue;
						}
						TGroupingField tGroupingField = mapGroup.remove(tField.group);
						newStrArr = new String[tGroupingField.values.length + 1];
						for (int i = 0; i < tGroupingField.values.length; i++) {
							newStrArr[i] = tGroupingField.values[i];
						}
						if (isSupported(getEncodingFieldId(tGroupingField.fieldId), 0)) {
							newStrArr[getEncodingIndex(tGroupingField.fieldId, getEncodingFieldId(tGroupingField.fieldId))] = valueStrArr[0];
						}
						field = tGroupingField.fieldId;
						value = tGroupingField.attributeId;						
                    }else{
						// Otherwise this line's values are copied into an array one slot longer,
						// the stored line's first value goes to this field's encoding index, and
						// this line's ids are kept.
						if(!mapGroup.containsKey(tField.group)) {
							TGroupingField tGroupingField = new TGroupingField();
							tGroupingField.fieldId = field;
							tGroupingField.attributeId = value;
							tGroupingField.values = valueStrArr;					
							mapGroup.put(tField.group, tGroupingField);						
							continue;
						}
						TGroupingField tGroupingField = mapGroup.remove(tField.group);
						newStrArr = new String[valueStrArr.length + 1];
						for (int i = 0; i < valueStrArr.length; i++) {
							newStrArr[i] = valueStrArr[i];
						}
						if(isSupported(getEncodingFieldId(field),0)) {
							newStrArr[getEncodingIndex(field,getEncodingFieldId(field))] = tGroupingField.values[0];
						}
                    }
					valueStrArr = newStrArr;
				}

				try {
	                // Type 2 goes through setStringValue; type 1 text without a base64 flag is
	                // ignored. A failing setter is logged and decoding continues.
	                switch (getFieldType(field)) {
	                case 6:
	                    setExtendedValue(field, value, valueStrArr[0]);
	                    break;
	                case 5:
	                    setStringArrayValue(field, value, valueStrArr);
	                    break;
	                case 2:
	                    setStringValue(field, value, valueStrArr[0]);
	                    break;
	                case 3:
	                    setTimeValue(field, value, valueStrArr[0]);
	                    break;
	                case 4:
	                    setTextValue(field, value, valueStrArr[0]);
	                    break;
	                default:
	                    break;
	                }
				}catch(Exception ex) {
					Log.d(CoreConfig.LOG_TAG, "SYNC - decode - problem setting value to field "+ field 
							+ "/" + fieldNameOf(field), ex);
				}

        	} else{
				// Base64 values end at the first CR, so the whole range from valueStart to
				// position is decoded at once.
				int length = tField.position - tField.valueStart;
				byte[] base64Data = new byte[length];
				System.arraycopy(data, tField.valueStart, base64Data, 0, length);
				setBinaryValue(field, value, Base64.decode(base64Data));
            }
			if (hasRemaining) tField.position += 2;
		}
        // Unpaired group entries are applied alone unless their field is a grouping field, in
        // which case they are dropped; HashMap iteration leaves their order unspecified.
        if(!mapGroup.isEmpty()) {
        	Iterator<Map.Entry<String, TGroupingField>> it = mapGroup.entrySet().iterator(); 
        	while(it.hasNext()) {
        		TGroupingField tGroupingField = it.next().getValue();
        		if(!isGroupingField(tGroupingField.fieldId)) {
	                try {
		                switch (getFieldType(tGroupingField.fieldId)) {
		                case 6:
							setExtendedValue(tGroupingField.fieldId, tGroupingField.attributeId, tGroupingField.values[0]);
		                    break;
		                case 5:
							setStringArrayValue(tGroupingField.fieldId, tGroupingField.attributeId, tGroupingField.values);
		                    break;
		                case 2:
							setStringValue(tGroupingField.fieldId, tGroupingField.attributeId, tGroupingField.values[0]);
		                    break;
		                case 3:
							setTimeValue(tGroupingField.fieldId, tGroupingField.attributeId, tGroupingField.values[0]);
		                    break;
		                case 4:
							setTextValue(tGroupingField.fieldId, tGroupingField.attributeId, tGroupingField.values[0]);
		                    break;
		                default:
		                    break;
		                }
	                }
					catch(Exception ex){
						Log.d(CoreConfig.LOG_TAG, "SYNC - decode - problem setting value to field "+ tGroupingField.fieldId
								+ "/" + fieldNameOf(tGroupingField.fieldId), ex);
					}
        		}
        	}
        }

		return 5;
	}
	
	
	/**
	 * Formats a type 3 value for encodeValue; decode passes the text back to setTimeValue
	 * unparsed.
	 */
	protected abstract String formatTime(long timestamp);

}
