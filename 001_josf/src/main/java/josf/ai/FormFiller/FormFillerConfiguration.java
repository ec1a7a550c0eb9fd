package josf.ai.FormFiller;

import lombok.Data;

/** The body of a form-filler request: the test context whose browser holds the form. */
@Data
public class FormFillerConfiguration {
    private String contextId;
}
