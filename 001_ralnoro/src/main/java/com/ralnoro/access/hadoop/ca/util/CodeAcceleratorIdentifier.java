package com.ralnoro.access.hadoop.ca.util;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Represents an identifier for optimization.
 * 
 */
public class CodeAcceleratorIdentifier {

    private final ColumnMetadataInfo columnMeta;
    private final int columnIndex;
    
    /** Regular expression to allow for a comma followed by an even number of quotes (inc. zero) */
    public static final String COMMA_DELIMITER = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
    /** Regular expression to allow for space followed by an even number of quotes (inc. zero) */
    public static final String SPACE_DELIMITER = "\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * Represents sort ordering for a particular column.
     */
    public static enum SortOrder
    {
		ASC 
		{			
			public boolean getValue() {
				return true;
			}

		},

		DESC 
		{				
			public boolean getValue() {
				return false;
			}			
		};

		public abstract boolean getValue();

        public static SortOrder stringMatch(String str)
        {
            // A missing sort order defaults to ascending.
            if (null == str)
                return SortOrder.ASC;

            try
            {
                // Exact enum names are tried first; only on failure are the long spellings
                // accepted, case-insensitively, and any other text rethrows the original
                // exception.
                return valueOf(str);
            }
            catch (IllegalArgumentException ex)
            {
                if (str.equalsIgnoreCase("ASCENDING"))
                    return SortOrder.ASC;
                else if (str.equalsIgnoreCase("DESCENDING"))
                    return SortOrder.DESC;

                throw ex;
            }
        }
    }

    /**
     * Creates an identifier for a given column.
     *
     * @param columnMeta the column metadata.
     * @param columnIndex the column index.
     */
    public CodeAcceleratorIdentifier(ColumnMetadataInfo columnMeta, int columnIndex) {
        this.columnMeta = columnMeta;
        // A DOUBLE column whose metadata reports zero byte length is given 8 bytes, so this
        // constructor can change the shared metadata object it is passed.
        if ((columnMeta.getByteLength() == 0) && "DOUBLE".equalsIgnoreCase(columnMeta.getType()))
            columnMeta.setByteLength(8);

        this.columnIndex = columnIndex;
    }

    /**
     * Gets the column metadata.
     *
     * @return the column metadata.
     */
    public ColumnMetadataInfo getColumnMetadata() {
        return columnMeta;
    }

    /**
     * Gets the column index.
     *
     * @return the column index.
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by identity of the metadata object, not by name or index, which matches
        // hashCode delegating to that same object.
        if (o instanceof CodeAcceleratorIdentifier)
            return ((CodeAcceleratorIdentifier) o).getColumnMetadata() == columnMeta;

        return false;
    }

    @Override
    public int hashCode() {
        return columnMeta.hashCode();
    }

    public boolean isColumn(ColumnMetadataInfo o) {
        return o == columnMeta;
    }

    /**
     * Gets an array of identifier instances, one instance for each field in the option string. 
     *
     * @param optionString the option string.
     * @param columnMeta the column metadata array.
     * @param locale the locale to use for string comparisons.
     * @return an array of identifier instances, or null if the option string is empty.
     * @throws CodeAcceleratorException.
     */
    public static CodeAcceleratorIdentifier[] getInstances(String optionString, ColumnMetadataInfo[] columnMeta, Locale locale) throws CodeAcceleratorException {

        // If option value is blank, don't do anything
        if (optionString.length() == 0)
            return null;
        // Splits only on commas outside double quotes, so a quoted column name may itself contain
        // commas.
        String[] fields = optionString.split(COMMA_DELIMITER);
        int fieldCount = fields.length;
        // Shared across all fields so that each column can be claimed at most once; naming a
        // column twice makes the second lookup fail as invalid.
        boolean[] matched = new boolean[columnMeta.length];
        CodeAcceleratorIdentifier[] identifiers = new CodeAcceleratorIdentifier[fieldCount];

        // Process column name + sort order pair in option value
        for (int i = 0; i < fieldCount; i++)
            identifiers[i] = getInstance(fields[i], columnMeta, matched, locale);
        return identifiers;
    }

    /**
     * Gets the identifier instance for a given column.
     * 
     * @param field the column name.
     * @param columnMeta the column metadata array.
     * @param matched the boolean array that indicates whether a column has been matched.
     * @param locale the locale to be used for matching.
     * @return the identifier instance for a given column.
     * @throws CodeAcceleratorException if a failure occurs.
     */
    private static CodeAcceleratorIdentifier getInstance(String field, ColumnMetadataInfo[] columnMeta, boolean[] matched, Locale locale)
            throws CodeAcceleratorException {

        field = field.trim();
        
        //If option value is blank, throw exception
        if (field.length() == 0)
            throw new CodeAcceleratorException (MapperUtil.getResourceBundle(locale)
            		.getString("ca.column.identifier.missing.field.txt")
            		);

        // Splits on whitespace outside quotes, so the first token is the whole column name even
        // when quoted with spaces; a following sort-order token is left unused here.
        String[] tokens = field.split(SPACE_DELIMITER);

        String columnName = tokens[0];

        boolean quoted = columnName.startsWith("\"");

        if (quoted) {
            /*
             * It is allowed to escape a double quote within a quoted column
             * name by adding a second "
             * 
             * So find these escaped double quotes and remove one of them.
             */
            columnName = columnName.replace("\"\"", "\"");

            int lastQuote = columnName.length() - 1;
            columnName = columnName.substring(1, lastQuote);
        }

        // Find a match in column metadata
        ColumnMetadataInfo colMeta = null;
        Collator collator = Collator.getInstance(locale);
        // Full decomposition lets differently composed forms of the same accented name compare
        // equal.
        collator.setDecomposition(Collator.FULL_DECOMPOSITION);
        if (quoted) {
            // Do an exact comparison
            collator.setStrength(Collator.IDENTICAL);
        } else {
            // Ignore case differences for unquoted column names
            collator.setStrength(Collator.SECONDARY);
        }

        // colIdx advances with j, including skipped entries, so it is the position in the full
        // metadata array.
        int colIdx = 0;
        for (int j = 0, len = matched.length; j < len; ++j, ++colIdx) {
            if (matched[j])
                continue;

            ColumnMetadataInfo searchMeta = columnMeta[j];
            String colMetaName = searchMeta.getName();

            if (collator.compare(colMetaName, columnName) == 0) {
                // A match was found
                matched[j] = true;
                colMeta = searchMeta;
                break;
            }
        }

        if (colMeta == null)
            throw new CodeAcceleratorException (MessageFormat.format(MapperUtil.getResourceBundle(locale)
            		.getString("ca.column.identifier.invalid.txt")
            		, columnName )
            		);

        // colIdx is only meaningful when a match broke out of the loop; an unmatched name has
        // already thrown above.
        return new CodeAcceleratorIdentifier(colMeta, colIdx);
    }

    @Override
    public String toString() {
        return columnMeta.getName();
    }

}
