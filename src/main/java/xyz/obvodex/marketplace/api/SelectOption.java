/*
 * Pairs a SelectManager.SelectOptions constant with an optional string argument and refuses a
 * missing argument when the constant's needArgs flag is set. Two instances are equal when their
 * option constants match, whatever their values.
 */
package xyz.obvodex.marketplace.api;

public class SelectOption {
    protected SelectManager.SelectOptions option;
    protected String value;

    public SelectOption(SelectManager.SelectOptions option, String value) {
        this.option = option;
        this.value = value;

        if(value == null && option.needArgs) throw new IllegalArgumentException("Purge option " + option.name() + " need arguments!");
    }

    public SelectOption(SelectManager.SelectOptions option) {
        this(option, null);
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof SelectOption) return ((SelectOption) other).option == option;
        else return false;
    }
}
