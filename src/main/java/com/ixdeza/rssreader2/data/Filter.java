package com.ixdeza.rssreader2.data;

import java.util.regex.Pattern;

public class Filter {

    private final String rss;
    private final String regex;
    private final boolean exclude;
    private final Pattern pattern;

    public Filter(String rss, String regex, long include) {
        this.rss = rss;
        this.regex = regex;
        // A stored value of 0 makes this an exclusion filter. Any other value keeps only matching
        // input.
        exclude = (include == 0);
        // Compiled once and case-insensitive. An invalid regex throws here.
        pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Check pattern
     *
     * @param input Text to test against the pattern
     * @return True if the input passes the filter
     */
    public boolean isValid(String input) {
        if (exclude) {
            // find() matches anywhere in the input, not only the whole string.
            return !pattern.matcher(input).find();
        }
        return pattern.matcher(input).find();
    }

    public String getRegex() {
        return regex;
    }

}
