/*
 * Browses the device file system through a list screen and starts packing and unpacking from it.
 * startApp shows the roots, showCurrDir rebuilds the list for currDirName, and commandAction
 * routes each command. The view command hands the chosen entry to run on a new thread, which
 * enters folders through traverseDirectory. Select all records the current folder's file URLs in
 * selected and fileCount, which the pack command then passes to a pack instance. Unpack reads a
 * chosen file as an archive and writes its entries under e:/unpack, skipping names that would
 * climb out of that folder.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class bc extends MIDlet implements CommandListener, Runnable {
    private pack packer;
    function fileOps;
        private TextField number;
    private TextField mcc;
    private TextField mnc;
    private Display dis;
    private Form form;
    private String currDirName;

    /**
     * selected holds full file URLs gathered by select all, and fileCount says how many slots were
     * filled; the pack command reads both.
     */
    String currFile,selected[];
    int fileCount=0;
    List curr ;
    private Command view = new Command("hi?n", Command.ITEM, 1);
    private Command back = new Command("Back", Command.ITEM, 2);
    private Command exit = new Command("Exit", Command.EXIT, 3);
    private Command unpack = new Command("unpack", Command.CANCEL, 3);
    private Command pack = new Command("pack", Command.CANCEL, 4);
    private Command select = new Command("select all", Command.CANCEL, 5);
    private static final String UP_DIRECTORY = "..";
    private static final String MEGA_ROOT = "/";
    private static final String SEP_STR = "/";
    private static final char   SEP     = '/';
    public bc() {
         packer=new pack();
        fileOps=new function();
        currDirName = MEGA_ROOT;    
    }

    public void startApp() {
        
         // Loads record 1 of the save store and prints its length; any failure only prints a
         // message and startup goes on.
         byte a[]={};
            try{
                data dt=new data();
        a=dt.load("save", 1);
        System.out.println(a.length);     }     
       catch (Exception e)
       {System.out.println("loi");}
        boolean         fcAvailable = false;
        Displayable     alert;
        String          ver = System.getProperty(
                                        "microedition.io.file.FileConnection.version");
        // The property is set only when the FileConnection API is present, so without it an
        // informational alert is shown for 3 seconds instead of the browser.
        if (ver != null)
        {
            fcAvailable = true;
            try {
                showCurrDir() ;
                
            } catch (SecurityException se) {
            }catch (Exception se)
            {
                
            }
        }
        else {
            StringBuffer sb;

            sb = new StringBuffer(getAppProperty("MIDlet-Name"))
                        .append('\n')
                        .append(getAppProperty("MIDlet-Vendor"))
                        .append(fcAvailable ? "" : "\nFileConnection API not available");

            /* Show alert */
            alert = new Alert(null, sb.toString(), null, AlertType.INFO);
            ((Alert)alert).setTimeout(3000);
            Display.getDisplay(this).setCurrent(alert);
        }

    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional ) {
            notifyDestroyed();
    }


    public void commandAction(Command command, Displayable displayable) {
       {
            if (command == view) {
                curr = (List)displayable;
                currFile = curr.getString(curr.getSelectedIndex());
                // Traversal runs off the command callback, since showCurrDir opens file
                // connections.
                new Thread(this).start();
            }
           
            else if (command == back) {
                showCurrDir();
            } else if (command == exit) {
               destroyApp(false);
            } else if (command == select) {
                fileCount=0;
                curr = (List)displayable;
                selected = new String[curr.size()-1]; // ko lấy file..
                for (int x = 0 ; x < curr.size() ;x++)
                {
                    currFile=curr.getString(x);
                    if ((currFile.endsWith(SEP_STR))==false  && currFile.equals(UP_DIRECTORY)==false )
                    {
         
                        selected[fileCount] = "file:///"+currDirName+currFile;
                         
                        fileCount++;
                      }
                }
           
            }  else if (command == pack) {
                
                try  {
                    
                    // Expects select all to have run in this folder first: the non-null slots of
                    // selected are compacted into an array sized by fileCount and packed with the
                    // current folder as root, so stored names are relative to it. Any exception is
                    // dropped and the list is shown again.
                    String packfiles[] = new String[fileCount];
                    int n=0;
                    for (int i=0;i<selected.length;i++)
                    {   if  ((selected[i]!=null))
                        {
                                packfiles[n]=selected[i];
                                n++;
                        }
                    }
                    packer.packFiles(packfiles, "file:///"+currDirName);
                    
                    
                    
                 }
                catch (Exception e) {
                 }  
                showCurrDir();
                
            } else if (command==unpack) {
                curr = (List)displayable;
                currFile= curr.getString(curr.getSelectedIndex());
                
                try {
                    
                    // Reads the chosen packed file.
                    archive entry =new archive("file:///"+currDirName+currFile);
                
                    Form dm = new Form("image") ;

                    // The fixed output folder is created if missing before any entry is written
                    // into it.
                    FileConnection fconn = (FileConnection)Connector.open("file:///e:/unpack");
                     if (!fconn.exists()) {
                     fconn.mkdir();
                     }
                     fconn.close();

                    for (int i=0;i<entry.count;i++)
                    {
                         String name = entry.names[i];
                         // An entry whose name would resolve above the output folder is skipped,
                         // not written.
                         if (!staysInFolder(name)) {
                             continue;
                         }
                         fileOps.writefile("file:///e:/unpack/"+name,entry.content(i));
                     }
                     // The result screen is reached only if every step above completed; its Back
                     // command returns to the folder list.
                     dm.append("tao thanh cong");
                    
                   dm.addCommand(back);
                  
                    dm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(dm);

                } catch (Exception e)
                {}
            }
        }
    }
    void showCurrDir() {
        String                    item;
        java.util.Enumeration       e;
        FileConnection fconn= null;
        List list;

        try {
             // At the root the mounted roots become the items, with no .. entry; elsewhere the
             // folder's contents follow a leading .. entry.
             if (MEGA_ROOT.equals(currDirName)) {
                e = FileSystemRegistry.listRoots();
                list = new List(currDirName, List.IMPLICIT);
            } else {
                fconn = (FileConnection) Connector.open(
                                "file:///" + currDirName);
                e = fconn.list();


                list = new List(currDirName, List.IMPLICIT);
                list.append(UP_DIRECTORY, null);
             }
             while (e.hasMoreElements()) {
                item = (String)e.nextElement();
                // Folders and files are appended alike; folders keep their trailing SEP, which run
                // and select all use to tell them apart.
                if (item.charAt(item.length() - 1) == SEP) {
                    list.append(item, null);
                } else {
                    list.append(item, null);
                }
            }
             // As the select command, view fires whenever an item is picked.
             list.setSelectCommand(view);
             list.addCommand(exit);
             list.addCommand(select);
             list.addCommand(pack);
             list.addCommand(unpack);
             list.setCommandListener(this);
             // At the root no connection was opened, so fconn is still null here.
             if (fconn != null) {
                fconn.close();
            }
             Display.getDisplay(this).setCurrent(list);
            
        } catch (IOException ioe)
        {}
    }
    /**
     * Updates currDirName for the chosen entry and redisplays. Going up cuts after the previous
     * SEP: from e:/photos/ the search starts at index 8, finds the SEP at index 2 and yields e:/;
     * from e:/ it finds none, so the root list comes back. Choosing .. at the root does nothing.
     */
    void traverseDirectory(String fileName) {

         if (currDirName.equals(MEGA_ROOT)) {
             if (fileName.equals(UP_DIRECTORY)) {
                 return;
             } else {
                 currDirName = fileName;
                 
             }
         } else if (fileName.equals(UP_DIRECTORY)) {

             int idx = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
             if (idx != -1) {
                 currDirName = currDirName.substring(0, idx+1);
             } else {
                 currDirName = MEGA_ROOT;
             }
         } else {
             currDirName = currDirName + fileName;
         }
         showCurrDir();
    }
    /**
     * Rebuilds the name in lowercase, turning encoded dots and slashes and backslashes into plain
     * characters, wraps it in SEP on both sides and rejects it if a /../ segment appears. For
     * a/%2E%2E\b the result is /a/../b/, so it is rejected; notes..txt becomes /notes..txt/ and
     * passes.
     */
    private static boolean staysInFolder(String name) {
        String n = name.toLowerCase();
        StringBuffer sb = new StringBuffer("/");
        for (int i = 0; i < n.length(); i++) {
            if (n.startsWith("%2e", i)) {
                sb.append('.');
                i += 2;
            } else if (n.startsWith("%2f", i) || n.startsWith("%5c", i)) {
                sb.append('/');
                i += 2;
            } else if (n.charAt(i) == '\\') {
                sb.append('/');
            } else {
                sb.append(n.charAt(i));
            }
        }
        sb.append('/');
        return sb.toString().indexOf("/../") == -1;
    }
    /**
     * Turns each pair of hex digits into one byte: 0aff gives 10 and -1; an odd trailing digit is
     * ignored.
     */
    byte[] tobyte(String s)
    {
         byte[] b = new byte[s.length()/2];
         for (int i=0;i<s.length()/2;i++)
         {
             b[i] = (byte)Integer.parseInt(s.substring(i*2,i*2+2),16);
         }
         return b;
    }
   
    /**
     * Acts only on folders and the .. entry; picking a plain file leaves the screen as it is.
     */
    public void run() {

            if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY))
            {
                traverseDirectory(currFile);
            }
            
        
    
    }
    
   
}
