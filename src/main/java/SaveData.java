/*
 * Keeps a five-entry high-score table, an extra text field, and moves and time values, stored as
 * one delimited string in the "dart" record store. The constructor calls load, which reads that
 * string with readUTF, then parseSaveString, which splits it into the fields. save builds the
 * string again from the fields and writes it back with writeUTF. All errors are caught and
 * dropped, so a failed load or parse leaves default or earlier values in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SaveData{
	/**
	 * load and save each open the store again and close it in their finally blocks.
	 */
	RecordStore recordStore = null;
	/**
	 * Only load sets this; save builds a local string of the same name, so this field keeps the
	 * last text loaded.
	 */
	String saveString;
	
	/**
	 * These defaults stay when there is no record, or when parsing stops before reaching a field.
	 */
	String[] names = {"A","B","C","D","E"}; 
	int[] scores = {0,0,0,0,0};
	String extraData = "::::::";
	int moves;
	int time;
	
	SaveData(){ load(); parseSaveString(); }
	
	public void load()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("dart", true);
			// A new store has no records, so on the first run saveString stays null and
			// parseSaveString keeps the defaults.
			if(recordStore != null && recordStore.getNumRecords() != 0)
			{
				byte[] recordStoreData = recordStore.getRecord( 1 );
				ByteArrayInputStream recordStoreInputStream = new ByteArrayInputStream( recordStoreData );
				DataInputStream recordStoreDataInputStream = new DataInputStream( recordStoreInputStream );
				
				saveString = recordStoreDataInputStream.readUTF();
				
				recordStoreDataInputStream.close();
				recordStoreInputStream.close();
			}
		}
		catch(Exception e){}
		finally
		{
			// The store is closed whether or not a record was read.
			try{ recordStore.closeRecordStore(); }catch(Exception e){}
		}
	}
	
	//names0@score0/names1*score1~names2^score2(names3)score3!names4#score4%extraData
	//<moves>time{
	public void parseSaveString(){
		// Each field lies between the first occurrences of two delimiters, so names and extraData
		// must not contain any of @ / * ~ ^ ( ) ! # % < > {. "A@10/B*5~C^0(D)0!E#0%::::::<3>42{"
		// gives scores 10,5,0,0,0, moves 3 and time 42. A missing delimiter or bad number stops
		// parsing, and the later fields keep their values.
		if(saveString != null && !saveString.equals("")){
			try{
				//Hi Score names & scores
				names[0] = saveString.substring(0,saveString.indexOf('@'));
				scores[0] = Integer.parseInt(saveString.substring(saveString.indexOf('@')+1,saveString.indexOf('/')));
				names[1] = saveString.substring(saveString.indexOf('/')+1,saveString.indexOf('*'));
				scores[1] = Integer.parseInt(saveString.substring(saveString.indexOf('*')+1,saveString.indexOf('~')));
				names[2] = saveString.substring(saveString.indexOf('~')+1,saveString.indexOf('^'));
				scores[2] = Integer.parseInt(saveString.substring(saveString.indexOf('^')+1,saveString.indexOf('(')));
				names[3] = saveString.substring(saveString.indexOf('(')+1,saveString.indexOf(')'));
				scores[3] = Integer.parseInt(saveString.substring(saveString.indexOf(')')+1,saveString.indexOf('!')));
				names[4] = saveString.substring(saveString.indexOf('!')+1,saveString.indexOf('#'));
				scores[4] = Integer.parseInt(saveString.substring(saveString.indexOf('#')+1,saveString.indexOf('%')));
				extraData = saveString.substring(saveString.indexOf('%')+1,saveString.indexOf('<'));
	
				//Moves & Time
				moves = Integer.parseInt(saveString.substring(saveString.indexOf('<')+1,saveString.indexOf('>')));
				time = Integer.parseInt(saveString.substring(saveString.indexOf('>')+1,saveString.indexOf('{')));
			}catch(Exception e){}
		}
	}
	
	public void save()
	{
		try
		{
			// Opening with create set to true makes the store on the first save.
			recordStore = RecordStore.openRecordStore("dart",	true);
			try
			{
				String saveString =
					//Hi Score names & scores
					names[0]+"@"+scores[0]+"/"+
					names[1]+"*"+scores[1]+"~"+
					names[2]+"^"+scores[2]+"("+
					names[3]+")"+scores[3]+"!"+
					names[4]+"#"+scores[4]+"%"+
					
					//Extra data string
					extraData +
					
					//Moves
					"<"+moves+">"+
					//Time
					time+
					"{"
					;
				ByteArrayOutputStream recordStoreOutputStream = new ByteArrayOutputStream();
				DataOutputStream recordStoreDataOutputStream = new DataOutputStream(recordStoreOutputStream);
				// writeUTF adds a two-byte length prefix, which readUTF in load expects.
				recordStoreDataOutputStream.writeUTF(saveString);
				byte[] recordStoreByteArray = recordStoreOutputStream.toByteArray();
				
				// Record 1 is overwritten when a record exists; otherwise the first record is
				// added.
				if(recordStore != null && recordStore.getNumRecords() != 0)
				{
					recordStore.setRecord(1, recordStoreByteArray, 0, recordStoreByteArray.length);
				}
				else
				{
					recordStore.addRecord(recordStoreByteArray, 0, recordStoreByteArray.length);
				}
				
				recordStoreDataOutputStream.close();
				recordStoreOutputStream.close();
			}
			catch(IOException e)
			{
				// An IO error becomes a RecordStoreException, which the outer catch drops once the
				// finally block has closed the store.
				throw new RecordStoreException();
			}
			finally
			{
				// The store is closed whether or not the save worked.
				recordStore.closeRecordStore();
			}
		}
		catch (RecordStoreException ror) {}
	}
};
