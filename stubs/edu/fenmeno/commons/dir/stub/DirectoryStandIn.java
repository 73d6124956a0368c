/*
 * STAND-IN: takes the place of the corporate LDAP directory and of the Active Directory
 * server, which can't be had here. An UnboundID in-memory directory server, schema checking
 * off, base DN o=ExampleOrg,c=US, loaded from stubs/people.ldif, listening on the host and
 * port that LdapWrapperImpl.properties names. Like Active Directory it takes a simple bind
 * as <user>@ad.corp.example: it binds as the entry whose userPrincipalName is that name.
 */
package edu.fenmeno.commons.dir.stub;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class DirectoryStandIn extends InMemoryOperationInterceptor {
	public static final String BASE_DN = "o=ExampleOrg,c=US";
	public static final String LDIF_FILE = "stubs/people.ldif";
	private static final String AD_DOMAIN = "@ad.corp.example";

	private InMemoryDirectoryServer server;

	public static InMemoryDirectoryServer start() throws Exception {
		Properties props = new Properties();
		try (InputStream propStream = DirectoryStandIn.class.getResourceAsStream(
				"/edu/fenmeno/commons/dir/ldap/LdapWrapperImpl.properties")) {
			props.load(propStream);
		}

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("directory",
				InetAddress.getByName(props.getProperty("ldap.svr.host")),
				Integer.parseInt(props.getProperty("ldap.svr.port")), null));
		DirectoryStandIn adBinds = new DirectoryStandIn();
		config.addInMemoryOperationInterceptor(adBinds);

		adBinds.server = new InMemoryDirectoryServer(config);
		adBinds.server.importFromLDIF(true, LDIF_FILE);
		adBinds.server.startListening();
		return adBinds.server;
	}

	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		SimpleBindRequest bind = request.getRequest();
		if (!bind.getBindDN().endsWith(AD_DOMAIN)) {
			return;
		}
		SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
				Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
		if (entry == null) {
			throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
		}
		request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start();
		System.out.println("Directory stand-in listening on port " + server.getListenPort() + "; Ctrl-C stops it");
		Thread.sleep(Long.MAX_VALUE);
	}
}
