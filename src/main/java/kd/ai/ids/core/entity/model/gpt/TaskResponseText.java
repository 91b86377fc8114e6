/*
 * Text payload of a chat reply, used by both TaskResponseData and InsightResponseData. The message
 * is null until set.
 */
package kd.ai.ids.core.entity.model.gpt;

/**
 * 文本应答
 */
public class TaskResponseText {

    private String message;

    public TaskResponseText() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
