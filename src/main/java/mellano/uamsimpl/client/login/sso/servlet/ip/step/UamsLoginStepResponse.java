package mellano.uamsimpl.client.login.sso.servlet.ip.step;

import mellano.uams.login.UamsLoginInputData;

/**
 * What a login step's doPost gives back: the login input data for the login SP, or an error message.
 */
public class UamsLoginStepResponse {

    private String errorMessage = null;
    private UamsLoginInputData loginInputData = null;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public UamsLoginInputData getLoginInputData() {
        return loginInputData;
    }

    public void setLoginInputData(UamsLoginInputData loginInputData) {
        this.loginInputData = loginInputData;
    }
}
