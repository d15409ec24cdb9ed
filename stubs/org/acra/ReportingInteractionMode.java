// Stand-in for ACRA 4's ReportingInteractionMode, which the served ACRA 5 no longer has (its
// dialog, notification and toast modes became plugins); only the legacy MashhadApplication names it.
package org.acra;

public enum ReportingInteractionMode {
    SILENT, NOTIFICATION, TOAST, DIALOG
}
