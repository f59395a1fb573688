package mellano.uamsimpl.shared.login.step;

import mellano.uams.UamsException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;

import java.util.Map;

/**
 * One step of a step login SP: login runs in order, then commit (success) or rollback (failure).
 */
public interface UamsLoginSPStep extends UamsService
{
	public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data);

	public boolean logout(String ticket, Map state);

	public boolean commit(StepLoginContext ctx) throws UamsException;

	public boolean rollback(StepLoginContext ctx) throws UamsException;
}
