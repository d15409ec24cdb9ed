// Stand-in for the overlay-state listener of the spotlight-style guide overlay library that
// tools/guide uses (obfuscated there, not served by any registry).
package guidelisteners;

public interface OnGuideChangeListener {
    void onStarted();

    void onEnded();
}
