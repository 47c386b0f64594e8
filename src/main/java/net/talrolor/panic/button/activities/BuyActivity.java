package net.talrolor.panic.button.activities;

/** The purchase screen opened from the main screen's buy button: the same subscription screen. */
public class BuyActivity extends InAppActivity {
}
