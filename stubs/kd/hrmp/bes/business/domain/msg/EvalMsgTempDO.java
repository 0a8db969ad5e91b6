/*
 * Stand-in for the evaluation module's message template data: the send channels and the template
 * texts of each channel.
 */
package kd.hrmp.bes.business.domain.msg;

public class EvalMsgTempDO {

    /** Channel codes, comma separated: "email", "sms", "system". */
    private String sendChannel;
    private String emailTheme;
    private String emailRichText_tag;
    private String smsTemplate;
    private String sysTemplate;

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public String getEmailTheme() {
        return emailTheme;
    }

    public void setEmailTheme(String emailTheme) {
        this.emailTheme = emailTheme;
    }

    public String getEmailRichText_tag() {
        return emailRichText_tag;
    }

    public void setEmailRichText_tag(String emailRichText_tag) {
        this.emailRichText_tag = emailRichText_tag;
    }

    public String getSmsTemplate() {
        return smsTemplate;
    }

    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }

    public String getSysTemplate() {
        return sysTemplate;
    }

    public void setSysTemplate(String sysTemplate) {
        this.sysTemplate = sysTemplate;
    }
}
