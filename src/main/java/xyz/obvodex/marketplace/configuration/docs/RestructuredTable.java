/*
 * Renders a reStructuredText grid table from a fixed-size string matrix. addRow fills rows in
 * order and records each column's widest cell in colSize, and build then draws borders from those
 * widths and pads every cell to them. Row 0 is the header, closed by an "=" border.
 */
package xyz.obvodex.marketplace.configuration.docs;

public class RestructuredTable {

    protected String[][] matrix;
    protected int currentRow = 0;
    protected int[] colSize;

    public RestructuredTable(int rows, int cols) {
        matrix = new String[rows][cols];
        colSize = new int[cols];
    }

    /**
     * Adding more rows than the constructor allowed, more cells than columns, or a null cell
     * throws.
     */
    public void addRow(String... row) {
        matrix[currentRow] = row;
        for (int i = 0; i < row.length; i++) {
            colSize[i] = Math.max(colSize[i], row[i].length());
        }
        currentRow++;
    }

    public void build(StringBuffer buffer) {
        String separator1 = getSeparator("-");
        String separator2 = getSeparator("=");
        buffer.append(separator1 + "\n");
        // Every matrix row is rendered, so all rows must be added before build; an unfilled row is
        // null and throws.
        for (int i = 0; i < matrix.length; i++) {
            appendRow(i, buffer);
            if (i == 0) {
                buffer.append(separator2 + "\n");
            } else {
                buffer.append(separator1 + "\n");
            }
        }
    }

    private void appendRow(int row, StringBuffer buffer) {
        buffer.append("|");
        for (int i = 0; i < matrix[row].length; i++) {
            String s = matrix[row][i];
            int length = s.length();
            int max = colSize[i];
            buffer.append(" " + s);
            for (int i2 = 0; i2 < max - length; i2++)  {
                buffer.append(" ");
            }
            buffer.append(" |");
        }
        buffer.append("\n");
    }

    /**
     * Each column segment is colSize plus 2 wide, covering the space on either side of a padded
     * cell; a widest cell of 4 gives "+------".
     */
    private String getSeparator(String c) {
        StringBuffer buffer = new StringBuffer();
        for (int i : colSize) {
            buffer.append("+");
            for (int i2 = 0; i2 < i + 2; i2++) {
                buffer.append(c);
            }
        }
        buffer.append("+");
        return buffer.toString();
    }
}
