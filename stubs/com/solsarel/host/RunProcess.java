// Stand-in for the BPM platform's part (the host): it reads a process instance file in jPDL style,
// builds the instance and the handler of its <action> element, calls execute and prints what the
// platform then holds. Usage: RunProcess <process file>; settings come from -Dbpm.settings=<file>.
package com.solsarel.host;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.util.JNDIHelper;

public class RunProcess {
	public final List<ProcessInstance> processInstances = new ArrayList<>();
	public final ProcessInstance processInstance;
	public final ActionHandler handler;
	private final ExecutionContext executionContext;
	private final File folder;

	private RunProcess(File file) throws Exception {
		folder = file.getAbsoluteFile().getParentFile();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		JNDIHelper.reset();
		if (System.getProperty("jboss.server.temp.dir") == null) {
			System.setProperty("jboss.server.temp.dir", System.getProperty("java.io.tmpdir"));
		}
		IdentityManager identityManager = JNDIHelper.getManager(IdentityManager.class);
		Client client = root.hasAttribute("client") ? identityManager.getClientByName(root.getAttribute("client")) : null;
		identityManager.setCurrentClient(client);
		processInstance = build(root, client);
		Element action = children(root, "action").get(0);
		handler = (ActionHandler) Class.forName(action.getAttribute("class")).getDeclaredConstructor().newInstance();
		for (Element field : children(action, null)) {
			setField(field.getTagName(), field.getTextContent());
		}
		String actionName = action.hasAttribute("name") ? action.getAttribute("name") : null;
		executionContext = new ExecutionContext(processInstance.getRootToken(), new NodeInstance(actionName, processInstance),
				actionName == null ? null : new Action(actionName));
	}

	public static RunProcess load(File file) throws Exception {
		return new RunProcess(file);
	}

	public void execute() throws Exception {
		handler.execute(executionContext);
	}

	private ProcessInstance build(Element element, Client client) throws Exception {
		String definition = element.hasAttribute("definition") ? element.getAttribute("definition") : element.getAttribute("name");
		ProcessInstance instance = new ProcessInstance(processInstances.size() + 1, element.getAttribute("name"), new ProcessDefinition(definition), client);
		processInstances.add(instance);
		JNDIHelper.getManager(ProcessInstanceManager.class).register(instance);
		addDocuments(element, instance.getParentFolder());
		for (Element child : children(element, null)) {
			switch (child.getTagName()) {
			case "variable":
				instance.getContextInstance().createVariable(child.getAttribute("name"), child.getTextContent());
				break;
			case "milestone":
				instance.getNodeInstances().add(new MilestoneInstance(child.getAttribute("name"), instance));
				break;
			case "main-process":
				build(child, client).addSubProcessInstance(instance);
				break;
			case "sub-process":
				instance.addSubProcessInstance(build(child, client));
				break;
			default:
			}
		}
		return instance;
	}

	/** Files the element's <document> children in the folder, and its <folder> children as subfolders. */
	private void addDocuments(Element element, Folder parent) throws Exception {
		DocumentManager documentManager = JNDIHelper.getManager(DocumentManager.class);
		for (Element child : children(element, "document")) {
			String name = child.getAttribute("name");
			byte[] content = child.hasAttribute("file") ? Files.readAllBytes(new File(folder, child.getAttribute("file")).toPath())
					: child.getTextContent().getBytes(StandardCharsets.UTF_8);
			Document document = documentManager.createBlobDocument(new SerialBlob(content), name, URLConnection.guessContentTypeFromName(name), "",
					BlobDocument.class);
			if (child.hasAttribute("created")) {
				Calendar created = GregorianCalendar.from(LocalDateTime.parse(child.getAttribute("created")).atZone(ZoneId.systemDefault()));
				document.setCreationTimeStamp(created);
				document.setLastModificationTimeStamp(created);
			}
			String user = child.hasAttribute("user") ? child.getAttribute("user") : SystemManagerImpl.DEFAULT_ENGINE_USER;
			document.setCreationUser(JNDIHelper.getManager(IdentityManager.class).getUserByName(user));
			document.setParentFolder(parent);
		}
		for (Element child : children(element, "folder")) {
			Folder subFolder = new Folder(child.getAttribute("name"));
			parent.getFolders().add(subFolder);
			addDocuments(child, subFolder);
		}
	}

	/** Sets the handler's field of that name, private ones too, from the element's text. */
	private void setField(String name, String text) throws Exception {
		for (Class<?> type = handler.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					Class<?> fieldType = field.getType();
					if (fieldType == boolean.class || fieldType == Boolean.class) {
						field.set(handler, Boolean.valueOf(text.trim()));
					} else if (fieldType == int.class || fieldType == Integer.class) {
						field.set(handler, Integer.valueOf(text.trim()));
					} else {
						field.set(handler, text);
					}
					return;
				}
			}
		}
		throw new IllegalArgumentException(handler.getClass().getSimpleName() + " has no field " + name);
	}

	private static List<Element> children(Element element, String tagName) {
		List<Element> found = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
				found.add((Element) node);
			}
		}
		return found;
	}

	public void print(PrintStream out) {
		for (ProcessInstance instance : processInstances) {
			out.println("== process instance #" + instance.getId() + " " + instance.getName() + " (definition "
					+ instance.getProcessDefinition().getName() + ", client " + instance.getClient() + ")");
			for (VariableInstance variable : instance.getContextInstance().getVariableInstances().values()) {
				out.println("  variable " + variable.getName() + " = " + variable.getValue()
						+ (variable.getUserInChargeOfChange() == null ? "" : "  [changed by " + variable.getUserInChargeOfChange() + "]"));
			}
			instance.getVariableIndex().forEach((name, value) -> out.println("  index " + name + " = " + value));
			printFolder(out, instance.getParentFolder(), "");
			for (NodeInstance node : instance.getNodeInstances()) {
				out.println("  milestone " + describe(node));
			}
		}
		JNDIHelper.getPersisted().forEach(entity -> out.println("persisted: " + entity));
		JNDIHelper.getManager(GenericEntityManager.class).getMerged().forEach(entity -> out.println("merged: " + describe(entity)));
		JNDIHelper.getManager(ProcessInstanceManager.class).getCpmRequests().forEach(id -> out.println("CPM calculation requested for #" + id));
	}

	private void printFolder(PrintStream out, Folder folder, String path) {
		folder.getDocuments().forEach(document -> out.println("  document " + path + document));
		folder.getFolders().forEach(subFolder -> printFolder(out, subFolder, path + subFolder.getName() + "/"));
	}

	private static String describe(Object entity) {
		if (entity instanceof MilestoneInstance) {
			Calendar date = ((MilestoneInstance) entity).getMilestoneDate();
			return ((MilestoneInstance) entity).getName() + " date "
					+ (date == null ? "unset" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date.getTime()));
		}
		return String.valueOf(entity);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: RunProcess <process file>");
			System.exit(2);
		}
		RunProcess run = load(new File(args[0]));
		try {
			run.execute();
			System.out.println("execute: done");
		} catch (Exception e) {
			System.out.println("execute: failed with " + e);
			run.print(System.out);
			System.exit(1);
		}
		run.print(System.out);
	}
}
