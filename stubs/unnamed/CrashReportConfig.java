// Stand-in for ACRA 4's @ReportsCrashes annotation (under the renamed name the legacy
// MashhadApplication uses). The build serves ACRA 5, which replaced it with @AcraCore and
// plugin annotations, and the two ACRA versions cannot share a class path; ACRA 5 ignores it.
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.acra.ReportingInteractionMode;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CrashReportConfig {
    int toastText() default 0;

    String mailTo() default "";

    String reportUrl() default "";

    ReportingInteractionMode mode() default ReportingInteractionMode.SILENT;

    int commentPromptRes() default 0;

    int iconRes() default 0;

    int okToastRes() default 0;

    int dialogTextRes() default 0;

    int dialogTitleRes() default 0;
}
