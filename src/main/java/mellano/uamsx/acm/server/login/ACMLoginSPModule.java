/*
 * Adds a multi-step login flow on top of a base login service provider: base login, choosing a
 * logical environment derived from the user's session roles, applying that environment, running
 * session constraints, and reporting success. init resolves the configured environment storage,
 * the optional constraints service and the optional ACM event bundle, and the inner ACMLoginSP
 * uses them on each request. ACMLoginSP.login runs one step handler after another, choosing each
 * with nextStep from the previous step and the status of the context it returned. Between requests
 * the state lives in the session behind the ticket, where flag 4 marks a session still waiting for
 * an environment choice. A rejected or unknown flow ends in handleFailedLogin, which reports the
 * failure and closes the session.
 */
package mellano.uamsx.acm.server.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsExpirable;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.login.base.LoginSPModule;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintsService;
import mellano.uamsimpl.shared.login.FailureReason;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.acm.shared.log.ACMLogEvents;
import mellano.uamsx.acm.shared.login.ACMConstraintReason;
import mellano.uamsx.acm.shared.login.EnvironmentsAdditionalData;
import mellano.uamsx.acm.shared.login.InvalidLogicalEnvReason;
import mellano.uamsx.acm.shared.login.NoEnvironmentsAvailableReason;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

public class ACMLoginSPModule extends LoginSPModule
{

	/**
	 * Configuration keys read by init: the environment storage service name is required, while the
	 * constraints service and the event bundle names may be omitted.
	 */
	public static String PN_ENVIRONMENT_STORAGE_SERVICE = "env.storage.service";
	public static final String PN_SESS_CONSTRAINTS_SERVICE = "session.constraints.service";
	public static final String PN_ACM_LOG_EVENTS = "acm.events.bundle";

	/**
	 * Set once in init: the object manager that resolves environment names, plus the two optional
	 * collaborators that stay null when not configured.
	 */
	protected UamsObjectManager lenvManager = null;
	protected SessionConstraintsService constrSrv = null;
	protected ACMLogEvents acmLogEvents = null;

	/**
	 * Runs the base initialisation first, then resolves each configured name through the
	 * management context; a name that is configured but cannot be found fails initialisation.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException
	{
		super.init(ctx, props);

		String constSrvName = props.getString(PN_SESS_CONSTRAINTS_SERVICE,
				null);
		if (constSrvName != null)
		{
			constrSrv = (SessionConstraintsService) ctx.lookup(constSrvName);
			if (constrSrv == null)
				throw new UamsOperationException(
						"constraints service not found: " + constSrvName);
		}

		// The environment storage is mandatory because SetEnvStep resolves every selected
		// environment name through it.
		String envSvcName = props.getString(PN_ENVIRONMENT_STORAGE_SERVICE,
				null);
		if (envSvcName == null)
			throw new UamsConfigurationException("not configured: "
					+ PN_ENVIRONMENT_STORAGE_SERVICE);
		lenvManager = (UamsObjectManager) ctx.lookup(envSvcName);
		if (lenvManager == null)
			throw new UamsOperationException("not found Env sorage svc: "
					+ envSvcName);

		String acmBundleName = props.getString(PN_ACM_LOG_EVENTS, null);
		if (acmBundleName != null)
		{
			try
			{
				// Any failure loading or casting the bundle, including a bundle of the wrong
				// class, is rethrown as an operation exception carrying the nested message.
				acmLogEvents = (ACMLogEvents) UamsLogEventBundle
						.getBundle(acmBundleName);
			} catch (Exception ex)
			{
				String msg = UamsException.getNestedMessage("failed: ", ex);
				System.out.println(msg);
				throw new UamsOperationException(msg);
			}
		}

	}

	protected UamsService createService()
	{
		return new ACMLoginSP();
	}

	/**
	 * Replaces the base single-call login with a table of step handlers driven by nextStep, so one
	 * client request may run several steps in a row.
	 */
	protected class ACMLoginSP extends LoginSP
	{

		/**
		 * Each handler takes the current context and request data and returns a response whose
		 * context decides the next step.
		 */
		protected abstract class LoginReqHnd
		{
			public abstract UamsLoginSPResponse login(
					UamsLoginContext inCtx,
					UamsLoginInputData data);

		}

		protected class SuperLoginStep extends LoginReqHnd
		{
			public UamsLoginSPResponse login(
					UamsLoginContext inCtx,
					UamsLoginInputData data)
			{
				// ACMLoginSP.super reaches the base provider's login directly, skipping the
				// stepped login overridden in this class.
				UamsLoginSPResponse response = ACMLoginSP.super.login(
						inCtx,
						data);
				// Only on status 1 does a non-empty appId from the request get saved on the
				// session, where SetEnvStep later uses it to pick the per-application profile; a
				// failure here turns the whole response into a failure.
				if (response.getLoginCtx().getStatus() == 1)
				{
					String sessName = null;
					try
					{
						Hashtable indata = data.getIndata();
						String appID;
						if (indata != null)
						{
							appID = (String) indata.get("appId");
							if (appID != null && !"".equals(appID))
							{
								sessName = response.getLoginCtx().getTicket();
								UamsSession session = sessionService
										.getSession(
												m_secret,
												sessName);
								session
										.setProperty(
												"appId",
												appID);
								sessionService
										.setSession(
												m_secret,
												session);
							}
						}
					} catch (Exception ex)
					{
						String msg = "FAILED : " + ex;
						System.out.println(msg);
						ex.printStackTrace();
						DebugLog
								.log(
										data.getName(),
										getClass().getName(),
										"SuperLoginStep",
										msg);
						return new SPResponse(
								LoginContext.FAILURE_CTX,
								new FailureReason(ex));

					}
				}
				return response;
			}
		}

		protected class EnvListStep extends LoginReqHnd
		{
			/**
			 * Marks the session as awaiting an environment and answers with status 2 plus the list
			 * of environment names the user may choose; the session is stored before the list is
			 * computed.
			 */
			public UamsLoginSPResponse login(
					UamsLoginContext inCtx,
					UamsLoginInputData data)
			{
				String sessName = null;
				try
				{
					sessName = inCtx.getTicket();
					UamsSession session = sessionService.getSession(
							m_secret,
							sessName);
					// Flag 4 makes isValidTicket reject this ticket until SetEnvStep clears the flag,
					// and it is the flag nextStep checks at START_STEP to allow resuming at the
					// environment steps.
					session.setFlags(4L);
					sessionService.setSession(m_secret, session);

					// An empty list is rejected rather than returned, so the client is never asked
					// to choose from nothing.
					String[] envs = getUserLEnvironments(inCtx, data);
					if (envs == null || envs.length == 0)
					{
						DebugLog
								.log(
										data.getName(),
										getClass().getName(),
										"EnvListStep()",
										" REJECTED : No Environments available");
						return new SPResponse(
								SPResponse.DEFAULT_REJECTED.getLoginCtx(),
								new NoEnvironmentsAvailableReason());
					}
					UamsLoginSPResponse resp = new SPResponse(
							new LoginContext(
									2,
									inCtx.getAuthLevel(),
									inCtx.getUserStatus(),
									sessName,
									inCtx.getProfile()),
							new EnvironmentsAdditionalData(envs));
					return resp;
				} catch (Exception ex)
				{
					String msg = "FAILED: " + ex;
					System.out.println(msg);
					ex.printStackTrace();
					// On any failure the half-built session is closed, with errors from closing
					// ignored, so the flagged ticket cannot be resumed.
					try
					{
						sessionService.closeSession(m_secret, sessName);
					} catch (Exception exx)
					{}
					DebugLog.log(
							data.getName(),
							getClass().getName(),
							"EnvListStep()",
							msg);
					return new SPResponse(
							LoginContext.FAILURE_CTX,
							new FailureReason(ex));
				}
			}

		}

		protected class SetEnvStep extends LoginReqHnd
		{
			/**
			 * Applies the environment chosen in the request data, clears the waiting flag, records
			 * the environment on the session and returns status 1 with the user's profile.
			 */
			public UamsLoginSPResponse login(
					UamsLoginContext inCtx,
					UamsLoginInputData data)
			{
				String ticket = inCtx.getTicket();

				UamsLoginSPResponse response = null;
				UamsSession session = null;
				String envname = null;
				try
				{
					session = sessionService.getSession(m_secret, ticket);
					envname = (String) data.getIndata().get(
							EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY);

					ACMLogicEnvironment lEnv = null;
					try
					{
						// The name must first resolve to a stored environment object; an unknown
						// name is rejected as invalid before the session is touched.
						lEnv = (ACMLogicEnvironment) lenvManager.getObject(
								m_secret,
								envname);
					} catch (UamsNotFoundException unf)
					{
						DebugLog.log(data.getName(), this.getClass().getName(),
								"SetEnvStep()", " REJECTED : "
										+ "Invalid Logical Environment");
						return (response = new SPResponse(
								SPResponse.DEFAULT_REJECTED.getLoginCtx(),
								new InvalidLogicalEnvReason(envname)));
					}
					// check if the environment really belongs to this user
					String[] envs = getUserLEnvironments(inCtx, data);
					boolean found = false;
					for (int i = 0, len = envs.length; i < len; i++)
					{
						if (envs[i].equals(envname))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						DebugLog.log(data.getName(), this.getClass().getName(),
								"SetEnvStep()", " REJECTED : "
										+ "Environment not found");
						return (response = new SPResponse(
								SPResponse.DEFAULT_REJECTED.getLoginCtx(),
								new NoEnvironmentsAvailableReason()));
					}

					if (!setSessionEnv(session, envname))
					{
						DebugLog
								.log(
										session.getUserName(),
										getClass().getName(),
										"SetEnvStep()",
										" REJECTED : Invalid Logical Environment");
						return (response = new SPResponse(
								SPResponse.DEFAULT_REJECTED.getLoginCtx(),
								new InvalidLogicalEnvReason(envname)));
					}
					// isValidTicket treats a ticket with flag 4 set as invalid, so the ticket becomes
					// usable only once an environment has been applied here.
					session.clearFlags(4L);
					// origBE and BE start with the same business entity of the chosen environment.
					session.setProperty("Env", envname);
					session.setProperty("origBE", lEnv
							.getBusinessEntity());
					session.setProperty("BE", lEnv
							.getBusinessEntity());

					sessionService.setSession(
							m_secret,
							session);

					// found stored profile
					Hashtable profile = null;
					String appID = (String) session.getProperty("appId");
					if (appID == null)
					{
						profile = profileService.getProfile(ticket);
					} else
					{
						profile = profileService.getProfile(ticket, appID);
					}

					// add the user external parameters to profile

					String targetName = (String) session
							.getProperty("userDomain");

					String userName = session.getUserName();
					UamsUser user = fetchUser(userName, targetName);
					long userFlags = user.flagsToLong();
					// These two blocks test the user's flags with the masks 8 and 0x400, and each
					// creates an empty profile when none was stored so that the expiration entry
					// has a place to go.
					if ((userFlags & 8L) != 0)
					{
						if (profile == null)
						{
							profile = new Hashtable();
						}
						profile.put("accExpiration", new Long(
								user.getExpiration()));
					}
					if ((userFlags & 0x400L) != 0)
					{
						if (profile == null)
						{
							profile = new Hashtable();
						}
						UamsCredential cred = user.getCredentials();
						if (cred instanceof UamsExpirable)
						{
							long expiration = ((UamsExpirableCredential) cred)
									.getExpiration();
							profile.put(
									"credExpiration",
									new Long(expiration));
						}
					}

					// Status 1 here makes nextStep continue with CONSTRAINTS_STEP.
					response = new SPResponse(new LoginContext(
							1,
							inCtx.getAuthLevel(),
							inCtx.getUserStatus(),
							ticket,
							profile));
					DebugLog.log(session.getUserName(), this.getClass()
							.getName(),
							"SetEnvStep()", " COMPLETE : The profile is "
									+ profile);

					return response;

				} catch (Exception ex)
				{
					String msg = "failed: " + ex;
					System.out.println(msg);
					ex.printStackTrace();
					DebugLog.log(data.getName(), this.getClass().getName(),
							"SetEnvStep()", " Login FAILURE ");
					return (response = new SPResponse(
							LoginContext.FAILURE_CTX,
							new FailureReason(ex)));
				} finally
				{
					// Every return path above assigns response before leaving, so this check sees
					// the final answer; a failure event is reported only when the session was
					// loaded.
					if (response.getLoginCtx().getStatus() != 1
							&& acmLogEvents != null)
					{
						try
						{
							if (session != null)
								acmLogEvents.reportLOGIC_ENV_SET_FAILUREEvent(
										session.getUserName(),
										envname,
										ticket);
						} catch (Exception exx)
						{
							System.out.println(" << UAMS >> failed to report : "
									+ exx);
							exx.printStackTrace();
						}
					}
				}

			}

		}

		protected class ConstraintsStep extends LoginReqHnd
		{
			/**
			 * Runs the configured session constraints on the session; without a constraints
			 * service the step simply passes.
			 */
			public UamsLoginSPResponse login(
					UamsLoginContext inCtx,
					UamsLoginInputData data)
			{
				String ticket = inCtx.getTicket();
				UamsSession session = null;
				try
				{
					// A session that cannot be loaded is rejected with the default rejected
					// response, with no reason attached.
					session = sessionService.getSession(m_secret, ticket);
				} catch (Exception ex)
				{
					String msg = " Failed to get session : " + ex;
					System.out.println(msg);
					ex.printStackTrace();
					DebugLog.log(data.getName(), this.getClass().getName(),
							"ConstraintsStep()", " REJECTED : " + msg);
					return SPResponse.DEFAULT_REJECTED;
				}
				try
				{
					if (constrSrv != null)
						constrSrv.runOn(session, null);
					DebugLog.log(session.getUserName(), this.getClass()
							.getName(),
							"ConstraintsStep()", " SUCCESS ");
					// Returning the incoming context keeps status 1, which moves nextStep on to
					// REPORT_SUCCESS_STEP.
					return new SPResponse(inCtx);
				} catch (SessionConstraintViolationException svex)
				{
					DebugLog
							.log(
									session.getUserName(),
									this.getClass().getName(),
									"ConstraintsStep()",
									" REJECTED : Session Constraint Violation ");
					// The reason carries the constraint that fired and its data, so the client can
					// tell which rule refused the login.
					return new SPResponse(
							SPResponse.DEFAULT_REJECTED.getLoginCtx(),
							new ACMConstraintReason(svex.getFiredConstraint(),
									svex.getRelevantData()));
				} catch (Exception ex)
				{
					String msg = "FAILED: " + ex;
					System.out.println(msg);
					ex.printStackTrace();
					DebugLog.log(session.getUserName(), this.getClass()
							.getName(),
							"ConstraintsStep()", msg);
					return new SPResponse(
							LoginContext.FAILURE_CTX,
							new FailureReason(ex));
				}
			}

		}

		protected class ReportSuccessLoginStep extends LoginReqHnd
		{
			/**
			 * Calls the base success report explicitly, because reportSuccessLogin is overridden
			 * below with an empty body, and then reports the environment that was set. Reporting
			 * errors are only printed, and the step always returns the incoming context.
			 */
			public UamsLoginSPResponse login(
					UamsLoginContext inCtx,
					UamsLoginInputData data)
			{
				String ticket = inCtx.getTicket();
				ACMLoginSP.super.reportSuccessLogin(ticket, data);

				String uName = null;
				try
				{
					UamsSession session = sessionService.getSession(
							m_secret,
							ticket);
					uName = session.getUserName();
					String lenv = (String) session
							.getProperty("Env");

					if (acmLogEvents != null)
					{
						acmLogEvents.reportLOGIC_ENV_SET_SUCCESSEvent(
								uName,
								lenv,
								ticket);
					} else
					{
						DebugLog
								.log(
										session.getUserName(),
										this.getClass().getName(),
										"ReportSuccessLoginStep()",
										"FAILED: Logic Env Set Failure");
					}
				} catch (Exception ex)
				{

					System.out.println(" << UAMS >> failed to report : " + ex);
					ex.printStackTrace();
				}
				DebugLog.log(data.getName(), this.getClass().getName(),
						"ReportSuccessLoginStep()", " SUCCESS ");
				return new SPResponse(inCtx);
			}

		}

		/**
		 * Filled in by the constructor; the step constants below index this array, so their values
		 * must match the order in createStepHandlers.
		 */
		protected LoginReqHnd[] loginSteps = null;

		/**
		 * The negative values are control markers that nextStep returns and login tests for; they
		 * never index loginSteps.
		 */
		protected int START_STEP = -1;
		protected int END_STEP = -2;
		protected int UNKNOWN_STEP = -3;
		protected int SUPER_LOGIN_STEP = 0;
		protected int ENVLIST_STEP = 1;
		protected int SETENV_STEP = 2;
		protected int CONSTRAINTS_STEP = 3;
		protected int REPORT_SUCCESS_STEP = 4;

		protected ACMLoginSP()
		{
			loginSteps = createStepHandlers();
		}

		protected LoginReqHnd[] createStepHandlers()
		{
			LoginReqHnd[] steps = new LoginReqHnd[] { new SuperLoginStep(), // 0
					new EnvListStep(), // 1
					new SetEnvStep(), // 2
					new ConstraintsStep(), // 3
					new ReportSuccessLoginStep() // 4
			};
			return steps;
		}

		/**
		 * Loops while nextStep names a real handler, feeding each response's context to the next
		 * step. Example, first call with no context: SUPER_LOGIN_STEP returns status 1 with no
		 * environment in the data or profile, so ENVLIST_STEP runs next, returns status 2 and the
		 * list, and then END_STEP ends the loop.
		 */
		public UamsLoginSPResponse login(
				UamsLoginContext inCtx,
				UamsLoginInputData data)
		{
			UamsLoginSPResponse resp = null;
			UamsLoginContext currCtx = inCtx;
			UamsLoginContext tktCtx = inCtx;
			// nextStep() determines the next login step
			int nxtStep = START_STEP;
			nxtStep = nextStep(currCtx, data, nxtStep);
			while ((nxtStep != END_STEP) && (nxtStep != UNKNOWN_STEP))
			{
				resp = loginSteps[nxtStep].login(currCtx, data);
				currCtx = resp.getLoginCtx();
				// tktCtx keeps the incoming context if it already names a ticket, and otherwise
				// moves to the latest step context until one carries a ticket.
				if (tktCtx == null || tktCtx.getTicket() == null)
					tktCtx = currCtx;
				nxtStep = nextStep(currCtx, data, nxtStep);

			}
			// resp stays null only when the very first nextStep answers UNKNOWN_STEP, and status 0
			// then stands for that case.
			int status = (resp == null) ? 0 : resp.getLoginCtx().getStatus();
			if ((status == 4)
					|| (status == 3)
					|| (nxtStep == UNKNOWN_STEP))
			{
				// handleFailedLogin also closes the session, so the ticket cannot be reused after
				// a rejected or unknown flow. A rejected step's context carries no ticket; the
				// incoming context, or on a first request the first step's, then names the session.
				handleFailedLogin((currCtx == null || currCtx.getTicket() == null) && tktCtx != null ? tktCtx : currCtx, data);
			}
			// An unknown flow overrides any step response with a failure, after the session was
			// already closed above.
			if (nxtStep == UNKNOWN_STEP)
			{
				String msg = " << UAMS >> ERROR : unknown flow. Please call UAMS team. ";
				System.out.println(msg);
				return new SPResponse(LoginContext.FAILURE_CTX,
						new UamsOperationException(msg));
			}
			return resp;
		}

		/**
		 * A ticket is valid only if its session can be loaded and verified and is not still
		 * waiting for an environment choice; any exception counts as invalid.
		 */
		public boolean isValidTicket(String ticket)
		{
			boolean validRes = false;
			try
			{
				UamsSession session = sessionService.getSession(m_secret,
						ticket);
				session.verify();
				validRes = !session.getFlags(4L);
			} catch (Exception e)
			{
				validRes = false;
			}
			return validRes;
		}

		/**
		 * Reads the selected environment from the context's profile and returns null when the
		 * context, the profile or the entry is missing.
		 */
		protected String storedEnvName(UamsLoginContext inCtx)
		{
			String env = null;
			if (inCtx != null && inCtx.getProfile() != null)
			{
				if (inCtx
						.getProfile()
						.get(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY) != null)
				{
					env = (String) inCtx
							.getProfile()
							.get(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY);
				}
			}

			return env;
		}

		/**
		 * Same lookup in the request's input data.
		 */
		protected String storedEnvName(UamsLoginInputData data)
		{
			String env = null;
			Hashtable h = data.getIndata();
			if (h != null)
			{
				if (h.get(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY) != null)
				{
					env = (String) h
							.get(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY);
				}
			}

			return env;
		}

		/**
		 * Returns false when there is no profile to write into, and nextStep then treats the flow
		 * as unknown.
		 */
		protected boolean storeEnvName(UamsLoginContext inCtx, String env)
		{
			if (inCtx != null && inCtx.getProfile() != null)
			{
				inCtx.getProfile().put(
						EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY,
						env);
				return true;
			} else
			{
				return false;
			}
		}

		protected boolean storeEnvName(UamsLoginInputData data, String env)
		{
			if (data != null && data.getIndata() != null)
			{
				data
						.getIndata()
						.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY,
								env);
				return true;
			} else
			{
				return false;
			}
		}

		/**
		 * Decides the next handler from the step just run and the status of the context it
		 * produced. START_STEP is used only on entry, and there a non-null context must have
		 * status 2, which means resuming the environment choice.
		 */
		protected int nextStep(UamsLoginContext inCtx,
				UamsLoginInputData data,
				int prevStep)
		{
			if (inCtx == null)
			{
				return SUPER_LOGIN_STEP;
			}
			if (prevStep == SUPER_LOGIN_STEP)
			{
				String env = null;
				switch (inCtx.getStatus())
				{
					// Status 1 after base login: an environment from the request wins; otherwise
					// one from the profile is copied into the request data so SetEnvStep can read
					// it there. Example: no environment in the data, profile holds "test", indata
					// present, so SETENV_STEP.
					case 1 :
					{
						env = storedEnvName(data);
						if (env == null)
						{
							env = storedEnvName(inCtx);
							if (env == null)
							{
								return ENVLIST_STEP;
							} else
							{
								if (data.getIndata() == null)
								{
									return ENVLIST_STEP;
								}
								storeEnvName(data, env);
								return SETENV_STEP;
							}
						}
						return SETENV_STEP;
					}
					// Status 2 from base login ends this request, but any known environment is
					// first copied into the returned profile.
					case 2 :
					{
						env = storedEnvName(data);
						if (env == null)
						{
							env = storedEnvName(inCtx);
						}
						if (env != null)
						{
							if (!storeEnvName(inCtx, env))
							{
								System.out.println(" ::: FAILED TO STORE ENV ");
								return UNKNOWN_STEP;
							}
						}
						return END_STEP;
					}
					default :
					{
						return END_STEP;
					}

				}
			} else if (prevStep == ENVLIST_STEP)
			{
				return END_STEP;
			} else if (prevStep == SETENV_STEP)
			{
				if (inCtx.getStatus() == 1)
				{
					return CONSTRAINTS_STEP;
				}
				return END_STEP;
			} else if (prevStep == CONSTRAINTS_STEP)
			{
				if (inCtx.getStatus() == 1)
				{
					return REPORT_SUCCESS_STEP;
				}
				return END_STEP;
			} else if (prevStep == REPORT_SUCCESS_STEP)
			{
				return END_STEP;
			} else if (prevStep == START_STEP)
			{
				if (inCtx.getStatus() != 2)
				{
					return UNKNOWN_STEP;
				}
				// Example of resuming: a status 2 context whose ticket names a session with flag 4
				// and a request carrying the selected environment goes to SETENV_STEP; without a
				// selection the list is sent again.
				String sessName = inCtx.getTicket();
				if (sessName == null || "".equals(sessName))
				{
					sessName = null;
				}
				// A missing ticket, or one whose session cannot be loaded, restarts from base
				// login.
				if (sessName == null)
				{
					return SUPER_LOGIN_STEP;
				}
				UamsSession session = null;
				try
				{
					session = sessionService.getSession(m_secret, sessName);
				} catch (Exception ex)
				{
					return SUPER_LOGIN_STEP;
				}

				// A session without flag 4 is not mid-choice, so resuming it is an unknown flow.
				if (!session.getFlags(4L))
				{
					return UNKNOWN_STEP;
				}
				if (data.getIndata() == null)
					return ENVLIST_STEP;

				if (data.getIndata().get(
						EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY) == null)
					return ENVLIST_STEP;

				return SETENV_STEP;
			}
			System.out.println("nextStep :: Unknown step");
			return UNKNOWN_STEP;
		}

		/**
		 * Environment names are the role prefixes before the first '&'; roles without '&' are
		 * skipped and the TreeSet sorts and removes duplicates. Example: roles "prod&admin",
		 * "prod&viewer", "test&admin" and "plain" give {"prod", "test"}.
		 */
		protected String[] getUserLEnvironments(
				UamsLoginContext inCtx,
				UamsLoginInputData data) throws Exception
		{
			String sessName = inCtx.getTicket();
			UamsSession session = sessionService.getSession(m_secret, sessName);
			java.util.Enumeration roles;
			Set set = new TreeSet();
			for (roles = session.getRoles(); roles.hasMoreElements();)
			{
				String combinedRoleName = (String) roles.nextElement();
				int inx = combinedRoleName
						.indexOf('&');
				if (inx == -1)
					continue;
				String envname = combinedRoleName.substring(0, inx);

				set.add(envname);
			} // for roles
			String[] envs = new String[set.size()];
			set.toArray(envs);
			return envs;
		}

		/**
		 * Removes every role from the session object, then re-adds only the roles of the chosen
		 * environment with the prefix and '&' stripped, so roles of other environments and roles
		 * without a prefix are dropped. Changes are on this session object only, and the caller
		 * stores them.
		 */
		protected boolean setSessionEnv(UamsSession session, String envName)
				throws UamsException
		{
			java.util.Enumeration e = session.getRoles();
			List list = new ArrayList();
			while (e.hasMoreElements())
			{
				list.add(e.nextElement());
			}
			ListIterator itr = list.listIterator();
			while (itr.hasNext())
			{
				session.removeRole((String) itr.next());
			}
			// The iterator sits at the end after the removal loop, so re-adding walks the list
			// backwards.
			while (itr.hasPrevious())
			{
				String combinedEnvRoleName = (String) itr.previous();
				// The '&' test stops a prefix match across names: for env "prod", "production&x"
				// fails because the character after "prod" is 'u', while "prod&admin" adds
				// "admin".
				if (combinedEnvRoleName.startsWith(envName)
						&& combinedEnvRoleName.charAt(envName.length()) == '&')
				{
					// the environment name is the beginning of the role name
					String roleName = combinedEnvRoleName.substring(envName
							.length() + 1);
					session.addRole(roleName);
				}
			}

			return true;
		}

		/**
		 * Empty overrides of the base hooks; the success report is made only through
		 * ReportSuccessLoginStep.
		 */
		protected void reportSuccessLogin(String ticket, UamsLoginInputData data)
		{
			return;
		}

		protected void reportFailedLogin(
				UamsLoginContext inCtx,
				UamsLoginInputData data)
		{
			return;
		}

		/**
		 * Every profile created through this hook starts empty; SetEnvStep fills in the stored
		 * profile and the expiration entries.
		 */
		protected Hashtable createProfile(String ticket) throws UamsException
		{
			return new Hashtable();
		}

		/**
		 * Builds the failure report from the request data, falling back to the session's user name
		 * and client host, reports it when a log event bundle exists, then closes the session.
		 * Errors from loading the session, reporting or closing are caught, so this method does
		 * not throw them.
		 */
		protected void handleFailedLogin(
				UamsLoginContext inCtx,
				UamsLoginInputData data)
		{
			String ticket = inCtx == null ? null : inCtx.getTicket();
			long userStatus = inCtx == null ? 0 : inCtx.getUserStatus();
			UamsSession session = null;
			try
			{
				if (ticket != null)
				{
					session = sessionService.getSession(m_secret, ticket);
				}
			} catch (Exception exxx)
			{
				session = null;
			}

			String uname = (data == null) ? null : data.getName();
			if (uname == null && (session != null))
			{
				uname = session.getUserName();
			}
			String clientHost = (data == null) ? null : data.getClientHost();
			if (clientHost == null && session != null)
			{
				clientHost = (String) session.getProperty("clientHost");
			}
			String accessHost = (data == null) ? null : data
					.getAccessPointHost();
			if (clientHost == null && session != null)
			{
				clientHost = (String) session.getProperty("clientHost");
			}

			// Yields "target=Null" when there is no request data or no target.
			String targetStr = "target="
					+ ((data != null && data.getTarget() != null) ? "" + data
							.getTarget() : "Null");
			DebugLog.log(uname, getClass().getName(), "login()",
					"FAILED: Handle Failed Login " + targetStr);
			try
			{
				if (logEvents != null)
				{
					// The login SP name comes from the context's profile entry "loginsp.name" and
					// stays empty when it is absent.
					String loginSpName = ("");
					if (inCtx != null && inCtx.getProfile() != null)
					{
						if (inCtx.getProfile().get("loginsp.name") != null)
							loginSpName = ((String) inCtx.getProfile().get(
									"loginsp.name"));
					}
					logEvents.reportLOGIN_FAILUREEvent(
							"UAMS",
							(ticket == null ? "N/A" : ticket),
							"UAMS",
							accessHost,
							clientHost,
							"",
							userStatus,
							uname,
							loginSpName);
				}
			} catch (Exception exx)
			{
				System.out.println(" << UAMS >> failed to report : " + exx);
				exx.printStackTrace();
			}

			try
			{
				// Closing is the step that keeps a failed ticket from being used again.
				if (ticket != null)
					sessionService.closeSession(m_secret, ticket);
			} catch (Exception ex)
			{}
		}

	}

}
