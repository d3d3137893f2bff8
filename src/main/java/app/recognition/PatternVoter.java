/*
 * Gathers capture-group matches from several texts and combines them. match records group 1 of the
 * first hit of each pattern, consensus merges the collected strings position by position, and
 * matchPercent compares the match count with the expected count.
 */
package app.recognition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternVoter implements Serializable {

    public String label;
    private int expectedTotal;
    public ArrayList<String> matches = new ArrayList<>();
    public ArrayList<Pattern> patterns = new ArrayList<>();


    public PatternVoter(String label, int expectedCount, String pattern) {
        this.label = label;
        expectedTotal = expectedCount;
        patterns.add(Pattern.compile(pattern));
    }

    // majority vote per character position over all matches
    public String consensus() {
        if (matches.size() == 0) {
            return null;
        }
        // Shorter strings vote null past their end, and a null win drops that position. Example:
        // AB1, AB1, A8 gives A, then B by 2 to 1, then 1 by 2 to null's 1, so AB1. Ties go to the
        // first entry the map yields.
        int maxAnswer = Collections.max(matches, (a, b) -> a.length() - b.length()).length();
        String result = "";
        for (int i=0; i<maxAnswer; ++i) {
            HashMap<Character, Integer> votes = new HashMap<>();
            for (String s : matches) {
                Character c = (s.length() > i ? s.charAt(i) : null);
                if (votes.containsKey(c)) {
                    votes.put(c, votes.get(c) + 1);
                } else {
                    votes.put(c, 1);
                }
            }
            Character winner = Collections.max(votes.entrySet(), (v1, v2) -> v1.getValue() - v2.getValue()).getKey();
            if (winner != null) {
                result += winner;
            }
        }
        return result;
    }

    public float matchPercent() {
        // Example: 3 matches of 4 expected gives 75, and 6 of 4 is capped at 100.
        return Math.round(Math.min(matches.size() * 100f / expectedTotal, 100f));
    }

    public boolean match(String text) {
        boolean found = false;
        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(text);
            if (m.find()) {
                String match = m.group(1);
                matches.add(match);
                found = true;
            }
        }
        return found;
    }
}
