/*
 * Runs a tuner screen that turns captured audio into a note name, a frequency and a meter reading,
 * and plays reference tones on request. Audio frames reach onFrame, which passes every second loud
 * frame's pitch to text views and a meter via post on the UI thread. The detection table
 * NoteFrequencies.equalTemperamentHz is rebuilt from a reference frequency that is saved in
 * preferences, while tones are played from the separate alternateHz table. The instrument store is
 * opened in onCreate and onResume and closed in onPause, which also saves the chosen instrument,
 * note and reference frequency that onCreate reads back. currentIndex, noteName, currentFrequency
 * and resetPending are shared by the capture callback and the button handlers, and a button press
 * starts a 3-second hold on what it shows.
 */
package com.music.supertuner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements FrameListener to receive audio frames, OnClickListener for the zoom, nearest-note,
 * add and remove buttons, and OnDismissListener, which is set on each dialog but has an empty
 * body.
 */
public class MainActivity extends Activity implements AudioCaptureThread.FrameListener, View.OnClickListener, DialogInterface.OnDismissListener {

	private PitchDetector pitchDetector;
	private TextView nearestView, differenceView, identifiedView;
	private medidor meter;
	public final static int sdkVersion = Build.VERSION.SDK_INT;
	public static int sampleRate = 8820;
	public static int bufferSize = 2048;
	/**
	 * onFrame only reads level, and it skips the display update while level is below
	 * levelThreshold.
	 */
	public static int level;
	public static int levelThreshold = 70;
	private Button nearestButton;
	private int freqNota;
	private String noteName;
	/**
	 * Start of the hold window: detected notes replace the shown name only once more than 3000 ms
	 * have passed since this time.
	 */
	public long lastUpdateTime;
	public double currentFrequency;
	/**
	 * Index into both frequency tables, where index 1 is C1 and index 46 is A4, and 0 means
	 * nothing shown yet; both onFrame and the tone buttons write it.
	 */
	public int currentIndex = 0;
	public boolean resetPending = false;
	public boolean noteRestore;
	/**
	 * Position in note_array, saved as SPINNER_NOTA; -1 means no note is selected.
	 */
	private int selectedNoteIndex;
	private Button addButton, removeButton;
	/**
	 * Static, so onCreate resets it to 1; the zoom button then cycles it through 1, 2 and 4.
	 */
	public static int zoomFactor = 0;

	/**
	 * About the twelfth root of two, so each step is one semitone: 440 times this ratio gives
	 * 466.164 after the three-decimal rounding.
	 */
	double semitoneRatio = 1.05946309;

	private ArrayAdapter<CharSequence> instrumentAdapter;
	private ArrayAdapter<CharSequence> noteAdapter;

	private AlertDialog.Builder instrumentDialogBuilder, noteDialogBuilder, frequencyDialogBuilder;
	private AlertDialog instrumentDialog, noteDialog, frequencyDialog;
	private TextView instrumentLabel;
	private EditText frequencyInput, instrumentNameInput, instrumentTypeInput;
	private InstrumentDatabase instrumentStore;
	private Instrument chosenInstrument;
	private ArrayList<Instrument> instruments;
	private String[] instrumentNames;
	private int chosenInstrumentIndex = 0;

	public LinearLayout instrumentLayout;
	/**
	 * Fixed ids for the dialog's add and remove buttons, so onClick can tell them apart; they must
	 * not equal any R.id that onClick also tests, because its checks are independent ifs.
	 */
	static int addButtonId = 969;
	static int removeButtonId = 970;
	public LinearLayout instrumentButtonsLayout;
	public static boolean permissionRequested;

	private String permissions[] = { Manifest.permission.RECORD_AUDIO};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zoomFactor = 1;
		setContentView(R.layout.activity_main);
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// Runtime permission requests exist only from API 23; both branches send the same request
		// with code 200.
		if(sdkVersion>=Build.VERSION_CODES.M) {
			if (!permissionRequested) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
					ActivityCompat.requestPermissions(this, permissions, 200);
				} else {
					ActivityCompat.requestPermissions(this, permissions, 200);
				}
			}
		}
		identifiedView = findViewById(R.id.identificado);
		nearestView = findViewById(R.id.mais_proxima);
		differenceView = findViewById(R.id.diferenca);
		nearestButton = findViewById(R.id.freq_mais_proxima);
		meter = findViewById(R.id.medidor);
		instrumentLabel = findViewById(R.id.instrumentooo);
		instrumentStore = new InstrumentDatabase(this);
		// The store must be open before findById here and before showInstrumentDialog uses it.
		instrumentStore.open();

		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		// Missing keys fall back to instrument id 0, list position 0, and -1 for the note, meaning
		// none is selected.
		int instrumentID = settings.getInt("ID", 0);
		chosenInstrumentIndex = settings.getInt("SPINNER_CHOS", 0);
		selectedNoteIndex = settings.getInt("SPINNER_NOTA", -1);

		// When no instrument has this id, chosenInstrument stays null and the label keeps its
		// layout text.
		this.chosenInstrument = this.instrumentStore.findById(instrumentID);
		if(chosenInstrument!=null){
			instrumentLabel.setText(chosenInstrument.tuning);
		}
		// FREQ is -1 when it was never saved, and only a positive value rebuilds the table.
		freqNota = settings.getInt("FREQ", -1);
		if(freqNota>0) {
			// With 442 stored, index 46 becomes 442.0, index 45 becomes 417.193 and index 47
			// becomes 468.283.
			int start = 46;
			double freq = freqNota;
			for (int i = start; i > 0; i--) {
				// Locale.ENGLISH keeps '.' as the decimal mark so parseDouble accepts the text;
				// only the stored value is rounded, not the running freq, so rounding errors do
				// not build up.
				NoteFrequencies.equalTemperamentHz[i] = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", freq));
				freq = freq / semitoneRatio;
			}
			freq = freqNota;
			// Starts again at 46, rewriting it with the same value, and fills upward through index
			// 73.
			for (int i = start; i < 74; i++) {
				NoteFrequencies.equalTemperamentHz[i] = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", freq));
				freq = freq * semitoneRatio;
			}
		}
		// alternateHz is filled only once per process, always from 440 Hz, and neither changes nor
		// is changed by the user's reference; 440 is the reference only when none is stored. A
		// zero at index 1 marks it as not yet built.
		if(NoteFrequencies.alternateHz[1]==0) {
			if(freqNota<=0) freqNota = 440;
			int start = 46;
			double freq = 440;
			for (int i = start; i > 0; i--) {
				NoteFrequencies.alternateHz[i] = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", freq));
				freq = freq / semitoneRatio;
			}
			freq = 440;
			for (int i = start; i < 74; i++) {
				NoteFrequencies.alternateHz[i] = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", freq));
				freq = freq * semitoneRatio;
			}
		}
		// The detector is sized by bufferSize, 2048.
		pitchDetector = new PitchDetector(bufferSize);

		LayoutInflater layoutInflater = this.getLayoutInflater();

		noteAdapter = ArrayAdapter.createFromResource(this, R.array.note_array, android.R.layout.simple_spinner_item);
		noteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		noteDialogBuilder = new AlertDialog.Builder(this);
		noteDialogBuilder.setView(layoutInflater.inflate(R.layout.dialog_nota, null));
		noteDialogBuilder.setTitle(R.string.titulo_dialog_nota);
		noteDialogBuilder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// Pre-checks the saved note, or nothing when it is -1; a tap stores the position at once,
		// and the close button adds nothing, so botao_nota reads the latest tap.
		noteDialogBuilder.setSingleChoiceItems(R.array.note_array, selectedNoteIndex, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				selectedNoteIndex = which;
			}
		});

		// Built once per activity, so the same dialog keeps its checked item between showings.
		noteDialog = noteDialogBuilder.create();
		noteDialog.setOnDismissListener(this);

		frequencyDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		frequencyDialogBuilder.setView(layoutInflater.inflate(R.layout.dialog_nota_frequencia, null));
		frequencyDialogBuilder.setTitle(R.string.titulo_dialog_nota_frequencia);
		frequencyDialogBuilder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		frequencyDialog = frequencyDialogBuilder.create();
		frequencyDialog.setOnDismissListener(this);

		// Of the buttons in the layout, only the nearest-note button gets this listener here.
		nearestButton.setOnClickListener(this);
	}
	/**
	 * Seeds fifteen default instruments with ids 0 to 14, names from instruments_array and tunings
	 * from string resources, so that array needs at least fifteen entries; showInstrumentDialog
	 * calls it when getAll returns null.
	 */
	private void loadInstruments(){

		String[] array = getResources().getStringArray(R.array.instruments_array);
		Instrument instrument = new Instrument(0, array[0], getString(R.string.violao));
		Instrument instrument2 = new Instrument(1, array[1], getString(R.string.Guitar7string));
		Instrument instrument3 = new Instrument(2, array[2], getString(R.string.violino));
		Instrument instrument4 = new Instrument(3, array[3], getString(R.string.cavaquinho));
		Instrument instrument5 = new Instrument(4, array[4], getString(R.string.BanjoBass));
		Instrument instrument6 = new Instrument(5, array[5], getString(R.string.BanjoCello4));
		Instrument instrument7 = new Instrument(6, array[6], getString(R.string.BanjoCello5));
		Instrument instrument8 = new Instrument(7, array[7], getString(R.string.BanjoContrabas));
		Instrument instrument9 = new Instrument(8, array[8], getString(R.string.Banjo5string));
		Instrument instrument10 = new Instrument(9, array[9], getString(R.string.Banjolin));
		Instrument instrument11 = new Instrument(10, array[10], getString(R.string.BanjoLongNeck));
		Instrument instrument12 = new Instrument(11, array[11], getString(R.string.BanjoTenor));
		Instrument instrument13 = new Instrument(12, array[12], getString(R.string.BanjoPlectrum));
		Instrument instrument14 = new Instrument(13, array[13], getString(R.string.DoubleBass4string));
		Instrument instrument15 = new Instrument(14, array[14], getString(R.string.DoubleBass5string));


		this.instrumentStore.insert(instrument);
		this.instrumentStore.insert(instrument2);
		this.instrumentStore.insert(instrument3);
		this.instrumentStore.insert(instrument4);
		this.instrumentStore.insert(instrument5);
		this.instrumentStore.insert(instrument6);
		this.instrumentStore.insert(instrument7);
		this.instrumentStore.insert(instrument8);
		this.instrumentStore.insert(instrument9);
		this.instrumentStore.insert(instrument10);
		this.instrumentStore.insert(instrument11);
		this.instrumentStore.insert(instrument12);
		this.instrumentStore.insert(instrument13);
		this.instrumentStore.insert(instrument14);
		this.instrumentStore.insert(instrument15);

	}

	public void showInstrumentDialog() {

		this.instruments = this.instrumentStore.getAll();
		int i;
		if (this.instruments==null){
			this.loadInstruments();
			this.instruments=this.instrumentStore.getAll();
		}

		// The names are kept in the same order as the list from getAll, so a dialog position
		// indexes both.
		this.instrumentNames = new String[instruments.size()];
		for(i=0; i<instruments.size();i++){
			this.instrumentNames[i]=this.instruments.get(i).name;
		}
		this.instrumentAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item,this.instrumentNames);
		this.instrumentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The label shows the tuning of the instrument at the saved position, which is looked up
		// by its name.
		this.chosenInstrument = this.instrumentStore.findByName(this.instrumentNames[chosenInstrumentIndex]);
		this.instrumentLabel.setText(this.chosenInstrument.tuning);

		// The buttons and their layout are made anew on every call, because each new dialog needs
		// its own views.
		this.addButton  = new Button(MainActivity.this);
		this.addButton.setId(addButtonId);
		this.instrumentLayout = new LinearLayout(MainActivity.this);
		this.addButton.setText(R.string.adicionar);
		this.instrumentLayout.setOrientation(LinearLayout.VERTICAL);
		this.instrumentButtonsLayout = new LinearLayout(MainActivity.this);
		this.removeButton = new Button(MainActivity.this);
		this.removeButton.setText(R.string.remover);
		this.removeButton.setId(removeButtonId);
		this.removeButton.setOnClickListener(this);
		this.instrumentButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.instrumentButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		this.instrumentButtonsLayout.addView(this.addButton);
		this.instrumentButtonsLayout.addView(this.removeButton);

		this.instrumentDialogBuilder = new AlertDialog.Builder(this);
		this.instrumentDialogBuilder.setView(this.instrumentButtonsLayout);
		this.instrumentDialogBuilder.setTitle(R.string.titulo_dialog_instrument);
		// A tap changes the index, a copy of the instrument and the label at once, so closing the
		// dialog keeps the last tap.
		this.instrumentDialogBuilder.setSingleChoiceItems(this.instrumentNames, chosenInstrumentIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				chosenInstrumentIndex = which;
				Instrument found = instrumentStore.findByName(instrumentNames[which]);
				if(found!=null) {
					chosenInstrument = new Instrument(found.id, found.name, found.tuning);
					instrumentLabel.setText(found.tuning);
				}
			}
		});
		this.addButton.setOnClickListener(this);
		this.instrumentDialogBuilder.setPositiveButton(R.string.fechar,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});
		// A dialog that is already open is dismissed before a new one with the refreshed list
		// replaces it, as after an add or remove.
		if (this.instrumentDialog != null) {
			this.instrumentDialog.dismiss();
		}
		this.instrumentDialog = this.instrumentDialogBuilder.create();
		this.instrumentDialog.setOnDismissListener(this);
		this.instrumentDialog.show();
	}

	@Override
	public void onFrame(double[] frame, int bufferSize) {
		pitchDetector.detectPitch(frame);
		// Frames are paired: a phase-1 frame only records its note and frequency, and the phase-2
		// frame smooths toward that value when both frames found the same note index.
		if (this.phase == 1) {
			this.previousIndex = this.pitchDetector.getNoteIndex();
			this.previousValue = this.pitchDetector.getFrequency();
			this.phase = 2;
		} else {
			if (this.previousIndex == this.pitchDetector.getNoteIndex()) {
				this.pitchDetector.smoothFrequency(this.previousValue);
			}
			this.phase = 1;
			// Quiet frames return only after phase is reset to 1, so the pairing continues.
			if (level < levelThreshold) {
				return;
			}
			// The hold starts at the first loud frame after a button press, not at the press
			// itself.
			if (this.resetPending) {
				this.resetPending = false;
				this.lastUpdateTime = System.currentTimeMillis();
			}
			if(this.lastUpdateTime + 3000 < System.currentTimeMillis()) {
				int index = pitchDetector.getNoteIndex();
				// Twelve indices per octave starting at C, so index 1 gives C, index 13 gives C
				// again, and index 46 gives 45 % 12 = 9, that is A.
				switch (( index - 1) % 12) {
					case 0:
						noteName = "C";
						break;
					case 1:
						noteName = "C#";
						break;
					case 2:
						noteName = "D";
						break;
					case 3:
						noteName = "D#";
						break;
					case 4:
						noteName = "E";
						break;
					case 5:
						noteName = "F";
						break;
					case 6:
						noteName = "F#";
						break;
					case 7:
						noteName = "G";
						break;
					case 8:
						noteName = "G#";
						break;
					case 9:
						noteName = "A";
						break;
					case 10:
						noteName = "A#";
						break;
					case 11:
						noteName = "B";
						break;
				}

				// The name is built before this check, but a negative index returns here before
				// the octave suffix is added and before currentFrequency changes.
				currentIndex = pitchDetector.getNoteIndex();
				if(currentIndex <=-1){
					return;
				}
				// The octave number is (index - 1) / 12 + 1, e.g. index 46 gives 45 / 12 = 3, plus 1,
				// so "A4".
				noteName = noteName + String.valueOf((pitchDetector.getNoteIndex() - 1)/12+1);
				currentFrequency = pitchDetector.getFrequency();
			}
			// onFrame runs on the capture thread, so the views are only updated through post on
			// the UI thread, from copies taken here so that the next frame cannot change the index,
			// name or frequency after the bounds check. The bounds check inside is needed because
			// the meter reads shownIndex + 1 and shownIndex - 1.
			final int shownIndex = currentIndex;
			final String shownName = noteName;
			final double shownFreq = currentFrequency;
			identifiedView.post( new Runnable(){
				public void run() {
					if (NoteFrequencies.equalTemperamentHz.length > shownIndex + 1 && shownIndex >= 1) {
						nearestButton.setText(shownName + " (audio)");
						// Five significant digits, so a detected 440.5 shows as 440.50.
						identifiedView.setText(String.format("%.5g", shownFreq));
						nearestView.setText("Hz/ " + String.format("%.5g", NoteFrequencies.equalTemperamentHz[shownIndex]) + "Hz (" + shownName + ")");
						// Detected minus reference, so 442.0 against 440.0 shows 2.000; the meter
						// gets the measured value, the target, and the notes one index above and
						// below.
						differenceView.setText(String.format("%.4g", shownFreq - NoteFrequencies.equalTemperamentHz[shownIndex]));
						meter.setMeasurement(shownFreq, NoteFrequencies.equalTemperamentHz[shownIndex], NoteFrequencies.equalTemperamentHz[shownIndex + 1], NoteFrequencies.equalTemperamentHz[shownIndex - 1]);
						meter.invalidate();
					}
				}
			});
		}
	}

	/**
	 * Sets the reference frequency used for detection; only equalTemperamentHz is rebuilt, so
	 * tones from alternateHz keep their 440-based pitch. Input such as "abc" or "0" is replaced by
	 * 440, which is also written back into the field. onPause saves freqNota as FREQ.
	 */
	public void botao_nota_frequencia(View view)
	{
		// The field is looked up once in the dialog and then cached.
		if (this.frequencyInput == null) {
			this.frequencyInput = this.frequencyDialog.findViewById(R.id.freq_nota);
		}
		try{
			this.freqNota = Integer.parseInt(this.frequencyInput.getText().toString());
		}catch (NumberFormatException e){
			this.freqNota = 440;
			frequencyInput.setText("440");
		}
		if (this.freqNota <= 0) {
			this.freqNota = 440;
			frequencyInput.setText("440");
		}
		int start = 46;
		double freq = freqNota;
		for (int i = start; i > 0; i--) {
			NoteFrequencies.equalTemperamentHz[i] = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", freq));
			freq = freq / semitoneRatio;
		}
		freq = freqNota;
		for (int i = start; i < 74; i++) {
			NoteFrequencies.equalTemperamentHz[i] = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", freq));
			freq = freq * semitoneRatio;
		}
		this.frequencyDialog.dismiss();
	}

	/**
	 * The dialog is shown before findViewById, because an AlertDialog's content views exist only
	 * after it is shown; the field is filled with freqNota only the first time.
	 */
	public void showFrequencyDialog(){
		this.frequencyDialog.show();
		if (this.frequencyInput == null) {
			this.frequencyInput = this.frequencyDialog.findViewById(R.id.freq_nota);
			this.frequencyInput.setText(String.valueOf(this.freqNota));
		}
	}
	public void showNoteDialog(){
		this.noteDialog.show();
	}

	/**
	 * Opens this app's Play Store page through a view intent.
	 */
	public void openStorePage(){
		Intent goMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.music.supertuner"));
		startActivity(goMarket);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	/**
	 * Plays the note chosen in the note dialog from alternateHz and shows its name until the hold
	 * ends.
	 */
	public void botao_nota(View view)
	{
		// The note list is offset by one from the table, because table index 0 is unused. A
		// selectedNoteIndex of -1 (no selection) gives 0, which the bounds test leaves out, so
		// nothing plays.
		int nextIndex = this.selectedNoteIndex + 1;
		if ((NoteFrequencies.alternateHz.length > nextIndex) && (nextIndex >= 1))
		{
			this.currentFrequency = NoteFrequencies.alternateHz[nextIndex];
			// The chosen frequency is mapped back to an index; -1 means no match, and then nothing
			// plays or changes the name.
			this.currentIndex = NoteFrequencies.findNearestAlternate(NoteFrequencies.alternateHz[nextIndex]);
			if (this.currentIndex == -1) {
				return;
			}
			updateNoteName();
			// This makes the next loud frame restart the 3-second hold in onFrame, so the
			// played tone's name stays on screen.
			this.resetPending = true;
			int[] toneIndices = new int[1];
			toneIndices[0] = this.currentIndex;
			int[] toneDurations = new int[1];
			// Duration 1 is a whole note. The nearest-note button plays a half note, duration 2.
			toneDurations[0] = 1;
			MidiPlayer.playTones(this, toneIndices, toneDurations);
		}
	}

	/**
	 * Uses the same index-to-name mapping as onFrame, so index 40 gives 39 % 12 = 3 and 39 / 12 +
	 * 1 = 4, that is "D#4". A negative remainder hits default and keeps the previous name, but
	 * both callers return on -1 first.
	 */
	public void updateNoteName()
	{
		switch ((this.currentIndex - 1) % 12)
		{
		default:
			break;
		case 0:
			this.noteName = "C";
			break;
		case 1:
			this.noteName = "C#";
			break;
		case 2:
			this.noteName = "D";
			break;
		case 3:
			this.noteName = "D#";
			break;
		case 4:
			this.noteName = "E";
			break;
		case 5:
			this.noteName = "F";
			break;
		case 6:
			this.noteName = "F#";
			break;
		case 7:
			this.noteName = "G";
			break;
		case 8:
			this.noteName = "G#";
			break;
		case 9:
			this.noteName = "A";
			break;
		case 10:
			this.noteName = "A#";
			break;
		case 11:
			this.noteName = "B";
			break;
		}
		this.noteName = this.noteName + String.valueOf((this.currentIndex - 1) / 12 + 1);
	}


	/**
	 * Handles clicks by view id; each check is a separate if, so one id can match more than one
	 * branch only if the ids are equal.
	 */
	public void onClick(View view)
	{
		AlertDialog.Builder builder;
		if (view.getId() == R.id.botao_ampliar)
		{
			Button button = (Button)view;
			// A label other than "1x", "2x" or "4x" leaves zoomFactor unchanged.
			if (button.getText().toString().contentEquals("1x"))
			{
				zoomFactor=2;
				button.setText("2x");
			}
			else if (button.getText().toString().contentEquals("2x"))
			{
				zoomFactor=4;
				button.setText("4x");
			}
			else if (button.getText().toString().contentEquals("4x"))
			{
				zoomFactor=1;
				button.setText("1x");
			}
			view.invalidate();
			// The meter is redrawn so it uses the new static zoomFactor.
			this.meter.invalidate();
		}

		if (view.getId() == R.id.freq_mais_proxima)
		{
			// The button replays the note currently shown. The index is checked against the table
			// size before it is read; index 0, the unused slot before any note is shown, plays
			// nothing.
			if (this.currentIndex < NoteFrequencies.alternateHz.length)
			{
				if (this.currentIndex < 1) {
					return;
				}
				// The shown frequency becomes the 440-based table value for this index, not the
				// detected value.
				this.currentFrequency = NoteFrequencies.alternateHz[this.currentIndex];
				this.currentIndex = NoteFrequencies.findNearestAlternate(NoteFrequencies.alternateHz[this.currentIndex]);
				if (this.currentIndex == -1) {
					return;
				}
				updateNoteName();
				this.resetPending = true;
				int[] toneIndices = new int[1];
				toneIndices[0] = this.currentIndex;
				int[] toneDurations = new int[1];
				toneDurations[0] = 2;
				MidiPlayer.playTones(this, toneIndices, toneDurations);
			}
		}
		// Opens a dialog for a new instrument whose hints show the first default entry; OK inserts
		// it with id -1 only when both fields are non-empty, then rebuilds the instrument list.
		if (view.getId() == addButtonId) {
			LinearLayout layout = new LinearLayout(MainActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			builder = new AlertDialog.Builder(this);
			this.instrumentNameInput = new EditText(this);
			String[] instrument_ref = getResources().getStringArray(R.array.instruments_array);
			this.instrumentNameInput.setHint(instrument_ref[0]);
			this.instrumentTypeInput = new EditText(this);
			this.instrumentTypeInput.setHint(R.string.violao);
			layout.addView(this.instrumentNameInput);
			layout.addView(this.instrumentTypeInput);
			builder.setView(layout);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which){
					Instrument instrument = new Instrument(-1, instrumentNameInput.getText().toString(), instrumentTypeInput.getText().toString());
					if ((instrument.name != null) && (instrument.tuning != null) && (!instrument.name.contentEquals("")) && (!instrument.tuning.contentEquals(""))) {
						instrumentStore.insert(instrument);
						showInstrumentDialog();
					}
				}
			});
			builder.setNegativeButton(R.string.cancelar,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder.create().show();
		}
		// Deletes the current instrument and resets the position to 0, so the reopened list
		// selects its first entry and showInstrumentDialog replaces chosenInstrument.
		if (view.getId() == removeButtonId) {
			if (this.chosenInstrument != null) {
				chosenInstrumentIndex=0;
				this.instrumentStore.deleteById(this.chosenInstrument.id);
				showInstrumentDialog();
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	/**
	 * Does nothing; the selections come back from preferences in onCreate instead.
	 */
	public void onRestoreInstanceState(Bundle bundle) {

	}
	public void onStart() {
		super.onStart();
	}
	/**
	 * Stops capture first, then dismisses the dialogs so none outlives the window, saves the state
	 * with a synchronous commit, and closes the store last.
	 */
	public void onPause() {
		this.audioCapture.running = false;
		if (this.instrumentDialog != null) {
			this.instrumentDialog.dismiss();
		}
		if (this.noteDialog != null) {
			this.noteDialog.dismiss();
		}
		if (this.frequencyDialog != null) {
			this.frequencyDialog.dismiss();
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// When no instrument is chosen, the previously saved ID is kept.
		if (this.chosenInstrument != null) {
			editor.putInt("ID", this.chosenInstrument.id);
		}
		editor.putBoolean("SPINNER_NOTA_RESTORE", noteRestore);
		editor.putInt("SPINNER_NOTA", this.selectedNoteIndex);
		editor.putInt("SPINNER_CHOS", this.chosenInstrumentIndex);
		editor.putInt("FREQ", this.freqNota);
		editor.commit();
		AudioCaptureThread.enabled=false;
		this.instrumentStore.close();
		super.onPause();
	}

	/**
	 * The store closed in onPause is reopened, and a fresh capture object is made on every resume
	 * because onPause stopped the last one; the listener is set before start so the first frame
	 * has a receiver.
	 */
	public void onResume() {
		if (this.instrumentStore == null) {
			this.instrumentStore = new InstrumentDatabase(MainActivity.this);
		}
		this.instrumentStore.open();
		this.audioCapture = new AudioCaptureThread();
		this.audioCapture.setListener(this);
		this.audioCapture.running = true;
		this.audioCapture.start();
		super.onResume();
	}

	public void onStop() {
		super.onStop();
		// The tone player is released and cleared when the activity is no longer visible.
		if(MidiPlayer.mPlay!=null){MidiPlayer.mPlay.release();MidiPlayer.mPlay=null;}
	}
	/**
	 * Pairing state for onFrame: phase alternates between 1 and 2, and the two fields below hold
	 * the note index and frequency from the phase-1 frame.
	 */
	private int phase = 1;
	private double previousValue;
	private int previousIndex;
	/**
	 * Replaced on every onResume and stopped in onPause.
	 */
	private AudioCaptureThread audioCapture;

	/**
	 * Sends each menu item to its dialog or to the store page; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_instrumento: {showInstrumentDialog(); return true;}
			case R.id.menu_nota: {showNoteDialog(); return true;}
			case R.id.nota_frequencia: {showFrequencyDialog(); return true;}
			case R.id.opiniao: {openStorePage(); return true;}

		}

		return super.onOptionsItemSelected(item);
	}
}
