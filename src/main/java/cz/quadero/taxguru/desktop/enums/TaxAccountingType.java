/*
 * Lists the accounting types; the pre-accounting export and its result check take one as their
 * accountingType argument.
 */
package cz.quadero.taxguru.desktop.enums;

public enum TaxAccountingType
{
    COMPLETE_PRE_ACCOUNTING,
    COMPLETE_ACTIVITY,
    COMPLETE_CENTRE,
    COMPLETE_CONTRACT,
    DOUBLE_ENTRY_ACCOUNTING,
    SINGLE_ENTRY_ACCOUNTING
}
