package solvivex.main.argp;

import solvivex.main.Configuration;

/**
 * Class to manage String parameter definition.
 * 
 */
public class StringDef extends ParameterDef {

	/**
	 * Constructor.
	 * 
	 * @param chr
	 *            Short character reference. If this parameter is null, it mean
	 *            no short definition for this parameter.
	 * @param longchr
	 *            Long character reference. If this parameter is null, it mean no long definition for this parameter.
	 * @param name
	 *            Name of this parameter.
	 * @param desc
	 *            Description of this parameter.
	 */
	public StringDef (final Character[] chr, final String[] longchr, final String name,
			final String desc) {
		super(chr, longchr, name, desc);
	}

	/**
	 * Constructor.
	 * 
	 * @param chr
	 *            Short character reference. If this parameter is null, it mean
	 *            no short definition for this parameter.
	 * @param name
	 *            Name of this parameter.
	 * @param desc
	 *            Description of this parameter.
	 */
	public StringDef (final Character[] chr, final String name, final String desc) {
		this(chr, new String[0], name, desc);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param chr
	 *            Short character reference. If this parameter is null, it mean
	 *            no short definition for this parameter.
	 * @param longchr
	 *            Long character reference. If this parameter is null, it mean no long definition for this parameter.
	 * @param name
	 *            Name of this parameter.
	 */
	public StringDef (final Character[] chr, final String[] longchr, final String name) {
		this(chr, longchr, name, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param chr
	 *            Short character reference. If this parameter is null, it mean
	 *            no short definition for this parameter.
	 * @param name
	 *            Name of this parameter.
	 */
	public StringDef (final Character[] chr, final String name) {
		this(chr, name, null);
	}

	/**
	 * Obtain the string abbreviation for the option.<br>
	 * Ex: -e TTT
	 * 
	 * @return Abbreviation string
	 */
	public String getAbbreviation () {
		if (m_char.size() > 0) {
			return "-" + m_char.toString() + "SS or -" + m_char.toString() + " SS";
		}
		return "";
	}

	/**
	 * Obtain the string long name for the option.<br>
	 * Ex: --gg SSSS
	 * 
	 * @return Long name abbreviation string
	 */
	public String getLongName() {
		if (m_string.size() > 0) {
			return "--" + m_string.toString() + " SS";
		}
		return "";
	}
 
	/**
	 * Option handler.
	 * 
	 * @param proc
	 *            Argument processor
	 * @throws IllegalArgumentException
	 *             Illegal argument
	 */
	public void handle (final ArgumentProcessor proc) throws IllegalArgumentException {
		CharTracker ctrack = proc.getChars();
		StringTracker strack = proc.getArgs();
		StringBuffer text = new StringBuffer();

		if (ctrack.hasNext()) { // Value attached to the short option
			while (ctrack.hasNext()) {
				text.append(ctrack.next());
			}
		} else if (strack.hasNext()) {
			text.append(strack.next());
		}

		if (text.length() == 0) {
			throw new IllegalArgumentException("Invalid argument for parameter '"
					+ m_char.toString() + "' in argument " + strack.nextOffset() +
					" length is null");
		}
		if (text.charAt(0) == '-') {
			throw new IllegalArgumentException("Invalid argument for parameter '"
					+ m_char.toString() + "' in argument " + strack.nextOffset() +
					" start with -");
		}

		Configuration.setConsoleProperty(m_name, text.toString());
	}
}
