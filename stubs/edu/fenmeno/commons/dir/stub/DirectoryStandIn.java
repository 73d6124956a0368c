/*
 * STAND-IN: takes the place of the corporate LDAP directory and of the Active Directory
 * server, which can't be had here. An UnboundID in-memory directory server, schema checking
 * off, base DN o=ExampleOrg,c=US, loaded from stubs/people.ldif, listening on the host and
 * port that LdapWrapperImpl.properties names, and over LDAPS on its auth port, with a
 * self-signed certificate for the auth host kept in target/stand-in.p12 (callers trust that file).
 * Like Active Directory it takes a simple bind as <user>@ad.corp.example: it binds as the
 * entry whose userPrincipalName is that name.
 */
package edu.fenmeno.commons.dir.stub;

import edu.fenmeno.commons.dir.ldap.LdapWrapperImpl;

import java.io.File;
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
import com.unboundid.util.NullOutputStream;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

public class DirectoryStandIn extends InMemoryOperationInterceptor {
	public static final String BASE_DN = "o=ExampleOrg,c=US";
	public static final String LDIF_FILE = "stubs/people.ldif";
	public static final String KEY_STORE = "target/stand-in.p12";
	public static final String KEY_STORE_PIN = "stand-in";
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
		File keyStore = new File(KEY_STORE);
		String authHost = props.getProperty(LdapWrapperImpl.PRP_AUTH_LDAP_SVR_HOST);
		if (!keyStore.exists() && ManageCertificates.main(null, NullOutputStream.getInstance(), System.err,
				"generate-self-signed-certificate", "--keystore", KEY_STORE, "--keystore-password", KEY_STORE_PIN,
				"--keystore-type", "PKCS12", "--alias", "stand-in", "--subject-dn", "CN=" + authHost,
				"--subject-alternative-name-dns", authHost) != ResultCode.SUCCESS) {
			throw new IllegalStateException("Could not create " + KEY_STORE);
		}
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, KEY_STORE_PIN.toCharArray()), null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("directory",
				InetAddress.getByName(props.getProperty(LdapWrapperImpl.PRP_LDAP_SVR_HOST)),
				Integer.parseInt(props.getProperty(LdapWrapperImpl.PRP_LDAP_SVR_PORT)), null),
				InMemoryListenerConfig.createLDAPSConfig("active-directory",
				InetAddress.getByName(authHost),
				Integer.parseInt(props.getProperty(LdapWrapperImpl.PRP_AUTH_LDAP_SVR_PORT)), ssl.createSSLServerSocketFactory(), null));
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
		System.out.println("Directory stand-in listening on ports " + server.getListenPort("directory") + " and "
				+ server.getListenPort("active-directory") + " (LDAPS); Ctrl-C stops it");
		Thread.sleep(Long.MAX_VALUE);
	}
}
