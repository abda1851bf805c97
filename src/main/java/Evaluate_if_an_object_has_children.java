/*
 * Checks whether the repository object at a configured path has any children, using two CMIS
 * AtomPub HTTP requests. executeConnector first resolves the path to an object id with
 * getObjectUUID, then passes that id to listObject, which requests the object's children feed.
 * Both methods read the same host, port and credential fields, and store their outcomes in the
 * object_uuid and result fields. The setters must be called before executeConnector runs, and
 * getResult is read after it.
 */
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Evaluate_if_an_object_has_children extends ProcessConnector {
	
	private String object_uuid;
	private String remove = "workspace://SpacesStore/";
	/**
	 * Written only by listObject and exposed by getResult, so it stays false until a children
	 * request succeeds.
	 */
	private boolean result;
	private String alfresco_password;
	private String alfresco_host;
	private String alfresco_username;
	private String alfresco_port;
	private String folder_path;

	
	
	/**
	 * The id is the text of the first cmis:propertyId inside the first atom:entry. It is stored in
	 * object_uuid and also returned. If the response has no atom:entry, the null entry causes an
	 * exception, which is rethrown as a RuntimeException.
	 */
	private String getObjectUUID(String object_path){
	     
	   	 DefaultHttpClient client = new DefaultHttpClient();
	     try {

	     String creds = alfresco_username + ":" + alfresco_password;
	   	 // The path is URL-encoded because it is a query value, so "/a b" is sent as "%2Fa+b".
	   	 HttpGet http_get = new HttpGet("http://" + alfresco_host + (alfresco_port!= null ?":" + alfresco_port: "") +  "/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path=" + URLEncoder.encode(object_path, "UTF-8"));
  	     String contentType ="application/atom+xml;type=entry;charset=UTF-8";
	   	 http_get.setHeader("Content-type", contentType);
	   	 // Basic auth header built from base64 of "username:password", with surrounding whitespace
	   	 // trimmed.
	   	 http_get.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
	   	 
		 HttpResponse response = client.execute(http_get);

		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		 // The response is not trusted: refuse DTDs and external entities
		 dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 dbf.setExpandEntityReferences(false);
		 DocumentBuilder db = dbf.newDocumentBuilder();
		 String responseXml = new String(EntityUtils.toString(response.getEntity(),"utf-8").getBytes("utf-8"));
		 Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
         doc.getDocumentElement().normalize();
         // The factory is not namespace-aware, so the literal prefixed name "atom:entry" must
         // match the response's tags.
         NodeList nList = doc.getElementsByTagName("atom:entry");
         Element entry = (Element) nList.item(0);
         NodeList idList = entry.getElementsByTagName("cmis:propertyId");
         object_uuid=idList.item(0).getTextContent();
         // Ids without "workspace" pass through unchanged and untrimmed.
         if (object_uuid.contains("workspace")){
        	 object_uuid = object_uuid.replace(remove, "");
        	 object_uuid=object_uuid.trim();
        	 }
         System.out.println("object uuid is : " + object_uuid);
         
           
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message of the original exception is carried forward; its stack trace is
            // printed just above.
            throw new RuntimeException(e.getMessage());}
        
        finally {
            
    		// Close the HttpClient properly
    		client.getConnectionManager().shutdown();

        }

        
        return object_uuid;
    }
	
	/**
	 * The result is true when the children feed holds at least one atom:entry and false when it
	 * holds none. Any status other than 200 throws before parsing, and every failure surfaces as a
	 * RuntimeException.
	 */
	private boolean listObject(String object_uuid) {
	   	 DefaultHttpClient client = new DefaultHttpClient();
	  
	     try {
	    /*Ok send client request. */
	     String creds = alfresco_username + ":" + alfresco_password;
	   	 // Unlike the path, the id is appended without URL encoding.
	   	 HttpGet http_get = new HttpGet("http://" + alfresco_host + (alfresco_port != null ?":" + alfresco_port: "") + "/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id=" + object_uuid);
	   	 
	   	 String contentType ="application/atom+xml;type=entry;charset=UTF-8";
	   	 http_get.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
		 http_get.setHeader("Content-type", contentType);
		 
		 HttpResponse response = client.execute(http_get);
		 
		 if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			 throw new Exception(response.getStatusLine().toString());
		 }
		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		 // The response is not trusted: refuse DTDs and external entities
		 dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 dbf.setExpandEntityReferences(false);
		 DocumentBuilder db = dbf.newDocumentBuilder();
		 String responseXml = new String(EntityUtils.toString(response.getEntity(),"utf-8").getBytes("utf-8"));
		 Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
         doc.getDocumentElement().normalize();
         NodeList nList = doc.getElementsByTagName("atom:entry");
     	 // The feed has one atom:entry per child, so a length of zero means the object has no
     	 // children.
     	 if (nList.getLength() == 0) {
     		 result = false;
     	 }
     	 else result = true;
	    } catch (Exception e) {
	        e.printStackTrace();
	        throw new RuntimeException(e.getMessage());}
	       
	       finally {
	    		// Close the HttpClient properly
	    		client.getConnectionManager().shutdown();}

	         return result;
	    }
	    

	@Override
	protected void executeConnector() throws Exception{
		
		// The return value is discarded; callers read the outcome through getResult.
		listObject(getObjectUUID(folder_path).trim());
				
	}
	
   @Override
    protected List<ConnectorError> validateValues() {
        // No checks are made, and null is returned instead of an error list.
        List<ConnectorError> errors = null;
        return errors;
    }
   
    /**
     * Autoboxes the primitive field.
     */
    public Boolean getResult() {
        return result;
    }
    
    /**
     * Each setter stores a value that is read when executeConnector builds the URLs and
     * credentials.
     */
    public void setAlfresco_password(final String alfresco_password) {
		this.alfresco_password = alfresco_password;
	}

	public void setAlfresco_host(final String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setAlfresco_username(final String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}
	
	public void setAlfresco_port(final String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}
	
	/**
	 * The repository path that getObjectUUID resolves, for example "/Sites/demo".
	 */
	public void setFolder_path(final String folder_path) {
		this.folder_path = folder_path;
	}		

}
