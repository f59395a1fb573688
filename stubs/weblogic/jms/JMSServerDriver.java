// Stand-in for the WebLogic server's JMS (a host program that can't run here): the host's part, an
// ActiveMQ broker listening at the port of the t3 provider URL, holding the topics the server deploys.
// weblogic.jndi.WLInitialContextFactory resolves names at t3://host:port to this broker.
// Run: java weblogic.jms.JMSServerDriver <port> <topic>...   (e.g. 7001 UamsTopic)
package weblogic.jms;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTopic;

public class JMSServerDriver {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: JMSServerDriver <port> <topic>...");
			return;
		}
		BrokerService broker = new BrokerService();
		broker.setBrokerName("weblogic-jms");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + args[0]);
		ActiveMQDestination[] topics = new ActiveMQDestination[args.length - 1];
		for (int i = 1; i < args.length; i++)
			topics[i - 1] = new ActiveMQTopic(args[i]);
		broker.setDestinations(topics);
		broker.start();
		System.out.println("JMS server at t3://localhost:" + args[0] + " (tcp), topics " + java.util.Arrays.asList(args).subList(1, args.length));
		broker.waitUntilStopped();
	}
}
