/*
 * Two values appended to one key are joined in order at each occurrence, and a value holding a key
 * is not expanded.
 */
package resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TemplateTest {

    @Test
    void replacesEveryKeyWithItsAppendedValues() {
        Template template = Template.build("{{a}} and {{a}}, {{b}}").append("a", "x").append("a", "y").append("b", "{{a}}");
        assertEquals("xy and xy, {{a}}", template.getContent());
    }
}
