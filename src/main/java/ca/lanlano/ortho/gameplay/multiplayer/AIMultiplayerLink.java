package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.RowSolver;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.words.PackedTernaryTree;
import ca.lanlano.ortho.gameplay.words.Words;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A multiplayer connector that attempts to play as a player.
 */
public class AIMultiplayerLink extends MultiplayerLink {
	private float aiPurchaseAggression = 1f;
	private ConcurrentLinkedQueue<AbstractMessage> aiQueue = new ConcurrentLinkedQueue<>();
	private boolean aiGotCoinTossPacket, aiAddedObviousSubstrings;
	private LinkedList<String> aiObviousWordStack = new LinkedList<>();
	private BoardRow aiRow;
	private int aiRowNum, aiUncaughtExceptionCount;
	private boolean aiIsPaused;
	private int aiRound, aiMaxRowThisRound;
	private boolean aiHasStrategicPlay;
	private ConcurrentLinkedQueue<AbstractMessage> usedMessagesToFree = new ConcurrentLinkedQueue<>();
	private final boolean aiEmulateHuman;
	private float uiMoxie;
	private float aiBaseSkill;
	private float aiFloatingSkill;

	// base probability of buying a bonus, indexed by the number of gems in the bank
	private static final float[] pBurnAGem = {0, .1f, .15f, .3f, .6f, .8f};

	// probability of a solution at each length
	private static float[] solnDist = {0, 0, .2171f, .3377f, .2585f, .1310f, .0446f, .0105f, .0007f};

	// maps a float skill level to a ParametricSolver quality level (cubic fit)
	private static float skillLevelToSolverQuality( float x )
	{
		float x2 = x * x;
		float x3 = x2 * x;
		return 2.6361f*x3 - 2.5879f*x2 + 0.9380f*x - 0.017f;
	}

	private volatile Thread aiThread;

	/**
	 * Creates an AI player.
	 * @param game the game object
	 * @param sessionID the session ID used to validate messages
	 * @param emulateHuman if true, attempts to emulate human play
	 * @param skillLevel the AI's skill level, from 0 to 1 (low to high), or
	 * 					 a negative value for a random skill level
	 */
	public AIMultiplayerLink( Orthografiend game, int sessionID, boolean emulateHuman, float skillLevel ) {
		this( game, sessionID, emulateHuman, skillLevel, null, null );
	}

	public AIMultiplayerLink( Orthografiend game, int sessionID, boolean emulateHuman, float skillLevel, PlayerInfo localInfo, PlayerInfo remoteInfo ) {
		super( game, sessionID );

		aiEmulateHuman = emulateHuman;

		aiPurchaseAggression = MathUtils.random( 0.7f, 1.3f );
		if( skillLevel < 0 ) {
			uiMoxie = MathUtils.random();
			// A random skill lands in 0.25 to 0.75. uiMoxie is also what generateName uses, so the
			// name follows the random draw and not an explicit skillLevel.
			skillLevel = 0.25f + uiMoxie / 2;
			if( emulateHuman ) {
				skillLevel = Math.min( skillLevel, 0.6f );
			}
			// The default aggression table applies only to a random-skill, non-human AI without a
			// supplied remote profile; every other AI keeps the random 0.7 to 1.3 aggression.
			if( remoteInfo == null && !emulateHuman ) {
				aiPurchaseAggression = getDefaultAggression( skillLevel );
			}
		}
		this.aiBaseSkill = MathUtils.clamp( skillLevel, 0, 1 );
		this.aiFloatingSkill = aiBaseSkill;

		// start the AI thread
		aiThread = new Thread() {
			@Override
			public void run() {
				try {
					ai();
				} catch( InterruptedException e ) {
				} finally {
					// Cleared on every exit path so that killswitch sees no thread left to
					// interrupt or join.
					aiThread = null;
					Gdx.app.log( "MultiplayerLink", "thread ended" );
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if dispose is never called.
		aiThread.setDaemon( true );
		aiThread.start();

		// The thread has already started at this point, so ai() can run before localInfo and
		// remoteInfo are assigned.
		this.localInfo = localInfo;
		if( localInfo == null ) {
			this.localInfo = new PlayerInfo( game, null, true );
		}
		this.remoteInfo = remoteInfo;
		if( remoteInfo == null ) {
			createDefaultRemoteInfo();
		}
	}

	private static String generateName( float skill ) {
		String name;
		if( skill <= 0.05f ) {
			name = "Talkie Toaster";
		} else if( skill <= 0.09999998f ) {
			name = "Ding-bot";
		} else if( skill <= 0.13333331f ) {
			name = "Spare Part Sal";
		} else if( skill <= 0.16666663f ) {
			name = "Skutter Bob";
		} else if( skill <= 0.19999996f ) {
			name = "Badbot";
		} else if( skill <= 0.23333327f ) {
			name = "Calculon";
		} else if( skill <= 0.26666662f ) {
			name = "Bitmap";
		} else if( skill <= 0.29999992f ) {
			name = "790";
		} else if( skill <= 0.33333325f ) {
			name = "K-9";
		} else if( skill <= 0.3666666f ) {
			name = "Blip";
		} else if( skill <= 0.39999992f ) {
			name = "Chip";
		} else if( skill <= 0.43333322f ) {
			name = "Radar";
		} else if( skill <= 0.46666655f ) {
			name = "Electric Grandmother";
		} else if( skill <= 0.49999988f ) {
			name = "Mr. Pendulum";
		} else if( skill <= 0.53333324f ) {
			name = "Pris";
		} else if( skill <= 0.56666654f ) {
			name = "Kilotron";
		} else if( skill <= 0.59999985f ) {
			name = "Trurl";
		} else if( skill <= 0.63333315f ) {
			name = "Number Six";
		} else if( skill <= 0.6666665f ) {
			name = "Roberta";
		} else if( skill <= 0.6999998f ) {
			name = "X-5";
		} else if( skill <= 0.7333332f ) {
			name = "Zane Gort";
		} else if( skill <= 0.7666665f ) {
			name = "Simulant 7";
		} else if( skill <= 0.79999983f ) {
			name = "Kroyden";
		} else if( skill <= 0.83333313f ) {
			name = "T.I.M. Servo";
		} else if( skill <= 0.86666644f ) {
			name = "Marvin";
		} else if( skill <= 0.8999998f ) {
			name = "Ann Droid";
		} else if( skill <= 0.9333331f ) {
			name = "Linguo";
		} else {
			name = "WordBot 2000";
		}
		return name;
	}

	public boolean isEmulatingHuman() {
		return aiEmulateHuman;
	}

	public float getUIMoxie() {
		return uiMoxie;
	}

	public float getSkillLevel() {
		return aiBaseSkill;
	}

	public void setSkillLevel( float newLevel ) {
		aiBaseSkill = newLevel;
		aiFloatingSkill = newLevel;
		createDefaultRemoteInfo();
	}

	private void createDefaultRemoteInfo() {
		// The name comes from uiMoxie, which stays 0 unless a random skill was requested, so an
		// explicit skill always yields the lowest-bracket name.
		remoteInfo = new PlayerInfo( game, generateName( uiMoxie ), game.textures.byName( "ai-player" ), false );
	}

	private float getDefaultAggression( float skill ) {
		float aggro;
		if( skill <= 0.066666655f ) {
			aggro = 5f;
		} else if( skill <= 0.09999998f ) {
			aggro = 5f;
		} else if( skill <= 0.1f ) {
			aggro = 2f;
		} else if( skill <= 0.16666663f ) {
			aggro = 1.25f;
		} else if( skill <= 0.19999996f ) {
			aggro = 10f;
		} else if( skill <= 0.23333327f ) {
			aggro = 1.25f;
		} else if( skill <= 0.26666662f ) {
			aggro = 0.8f;
		} else if( skill <= 0.29999992f ) {
			aggro = 1.5f;
		} else if( skill <= 0.33333325f ) {
			aggro = 0.8f;
		} else if( skill <= 0.3666666f ) {
			aggro = 1f;
		} else if( skill <= 0.39999992f ) {
			aggro = 0.8f;
		} else if( skill <= 0.43333322f ) {
			aggro = 1f;
		} else if( skill <= 0.46666655f ) {
			aggro = 0.5f;
		} else if( skill <= 0.49999988f ) {
			aggro = 3f;
		} else if( skill <= 0.53333324f ) {
			aggro = 5f;
		} else if( skill <= 0.56666654f ) {
			aggro = 10f;
		} else if( skill <= 0.59999985f ) {
			aggro = 1f;
		} else if( skill <= 0.63333315f ) {
			aggro = 0.9f;
		} else if( skill <= 0.6666665f ) {
			aggro = 1.2f;
		} else if( skill <= 0.6999998f ) {
			aggro = 1f;
		} else if( skill <= 0.7333332f ) {
			aggro = 0.8f;
		} else if( skill <= 0.7666665f ) {
			aggro = 10f;
		} else if( skill <= 0.79999983f ) {
			aggro = 0.5f;
		} else if( skill <= 0.83333313f ) {
			aggro = 1f;
		} else if( skill <= 0.86666644f ) {
			aggro = 0.7f;
		} else if( skill <= 0.8999998f ) {
			aggro = 4f;
		} else if( skill <= 0.9333331f ) {
			aggro = 1f;
		} else {
			aggro = 1.25f;
		}
		return aggro;
	}

	@Override
	public void onLocalPlayerRequestedNewWord() {
		super.onLocalPlayerRequestedNewWord();
		synchronized( aiObviousWordStack ) {
			aiObviousWordStack.clear();
			aiAddedObviousSubstrings = false;
		}
	}

	@Override
	public void onHintsRevealed( String[] hints ) {
		if( hints != null ) {
			synchronized( aiObviousWordStack ) {
				for( String w : hints ) {
					if( w != null ) {
						addObviousWordVariants( w );
						aiObviousWordStack.push( w );
					}
				}
			}
		}
	}

	private void addObviousWordVariants( String baseWord ) {
		if( baseWord == null ) {
			return;
		}
		final int len = baseWord.length();
		if( len < 3 ) {
			return;
		}
		synchronized( aiObviousWordStack ) {
			boolean foundOne = false;

			if( baseWord.endsWith( "S" ) || baseWord.endsWith( "Y" ) ) {
				final String subword = baseWord.substring( 0, len - 1 );
				addObviousWordVariantImpl( subword );
				addObviousWordVariantImpl( baseWord.substring( 0, len - 2 ) );
				addObviousWordVariants( subword );
				foundOne = true;
			} else if( baseWord.endsWith( "ED" ) || baseWord.endsWith( "ER" ) ) {
				addObviousWordVariantImpl( baseWord.substring( 0, len - 1 ) );
				addObviousWordVariantImpl( baseWord.substring( 0, len - 2 ) );
				addObviousWordVariantImpl( baseWord.substring( 0, len - 3 ) );
				foundOne = true;
			} else if( baseWord.endsWith( "ING" ) || baseWord.endsWith( "IER" ) ) {
				addObviousWordVariantImpl( baseWord.substring( 0, len - 3 ) );
				if( len >= 5 ) {
					addObviousWordVariantImpl( baseWord.substring( 0, len - 4 ) );
				}
				foundOne = true;
			}

			if( baseWord.startsWith( "UN" ) ) {
				addObviousWordVariants( baseWord.substring( 2 ) );
				foundOne = true;
			} else if( baseWord.startsWith( "A" ) ) {
				addObviousWordVariants( baseWord.substring( 1 ) );
				foundOne = true;
			}

			if( !foundOne ) {
				addObviousWordVariantImpl( baseWord + 'S' );
				addObviousWordVariantImpl( baseWord + "ED" );
				addObviousWordVariantImpl( baseWord + "ER" );
				addObviousWordVariantImpl( baseWord + "ES" );
				addObviousWordVariantImpl( baseWord + "ING" );
				addObviousWordVariantImpl( baseWord + "IER" );
				addObviousWordVariantImpl( baseWord + "IES" );
				addObviousWordVariantImpl( baseWord + "Y" );
				addObviousWordVariantImpl( "UN" + baseWord );
				addObviousWordVariantImpl( 'A' + baseWord );
			}
		}
	}

	private void addObviousWordVariantImpl( String variantCandidate ) {
		if( !game.player.getUsedWords().contains( variantCandidate ) ) {
			if( game.session.getCurrentLevel().getPuzzle().getSolutions().contains( variantCandidate ) ) {
				aiObviousWordStack.push( variantCandidate );
			}
		}
	}

	private float freeUsedMessageDelay;

	@Override
	public void processMessage( float delta ) {
		super.processMessage( delta );
		freeUsedMessageDelay += delta;
		if( freeUsedMessageDelay > 1 ) {
			freeUsedMessageDelay = 0;
			freeUsedMessages();
		}
	}

	@Override
	protected void processGiveUpMessage( GiveUpMessage gu ) {
		// won't surrender!
	}

	@Override
	protected void sendMessageImpl( byte[] data, boolean maySendUnreliably ) {
		// Messages of type 0 and 6 are dropped here; every other outgoing message is copied and
		// queued for the AI thread.
		final int type = data[0];
		switch( type ) {
			case MessageFactory.MSG_EDITING:
			case MessageFactory.MSG_HEARTBEAT:
				// does nothing!
				break;

			default:
				// all other messages sent to AI
				AbstractMessage m = MessageFactory.fromPacketData( data.clone() );
				aiQueue.add( m );
				break;
		}
	}

	@Override
	protected boolean checkForAndProduceHeartbeat( int msgType, float delta ) {
		// Type 6 is reported as a heartbeat already produced, so the link never waits on one from
		// this peer.
		if( msgType == MessageFactory.MSG_HEARTBEAT ) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean handlePauseState( AbstractMessage m, int synchType ) {
		// Synch type 5 is accepted directly here and is not passed to the base pause handling.
		return synchType == GameSynchMessage.GS_QUIT ? true : super.handlePauseState( m, synchType );
	}

	@Override
	public void dispose() {
		super.dispose();
		// Stops the AI thread before the final free, so the thread cannot add sent messages after
		// the queue is drained.
		killswitch();
		freeUsedMessages();
	}

	private void killswitch() {
		Thread t = aiThread;
		if( t != null ) {
			t.interrupt();
			try {
				// Waits at most one second; if the thread is still busy, dispose goes on without
				// it.
				t.join( 1000 );
			} catch( InterruptedException e ) {
			}
		}

	}

	private void ai() throws InterruptedException {
		while( !Thread.interrupted() ) {
			try {
				try {
					AbstractMessage m = aiQueue.poll();
					if( m == null ) {
						// The AI only acts after the coin toss, during a started and unpaused
						// round, and on the opponent's turn.
						if( aiGotCoinTossPacket && game.gameScreen.isRoundStarted() && !aiIsPaused && !game.gameScreen.isLocalPlayersTurn() ) {

							if( aiEmulateHuman && !game.cloud.isConnected() ) {
								// this allows the AI to "drop out" when using network play
								// after cloud connection is lost
								aiDelay( 0.3f, 0.3f, 1f );
								// The turn attempt below still runs after the cancel.
								game.mpConnectScreen.cancelGame( getSessionID(), "Player left" );
							}

							aiTakeATurn();
						}
						Thread.sleep( 200 );
					} else {
						aiProcessMessage( m );
						m.free();
					}
				} catch( InterruptedException e ) {
					break;
				}
			} catch( ThreadDeath dx ) {
				break;
			} catch( Throwable t ) {
				// Only the first failure is logged and reported, so a repeating error does not
				// flood the log.
				if( aiUncaughtExceptionCount++ == 0 ) {
					Gdx.app.error( "MultiplayerLink", "uncaught exception", t );
					game.cloud.trackErrorEvent( "AI", t );
				}
				if( aiUncaughtExceptionCount >= 10 ) {
					// sudden death AI failure, just abort match
					Gdx.app.postRunnable( new Runnable() {
						@Override
						public void run() {
							game.mpConnectScreen.cancelGame( id, "Disconnected" );
						}
					} );
					break;
				}
			}
		}
	}

	private void aiProcessMessage( AbstractMessage m ) throws InterruptedException {
		GameSynchMessage gsm;
		switch( m.getType() ) {
			case MessageFactory.MSG_GAME_SYNCH:
				gsm = (GameSynchMessage)m;
				switch( gsm.getSynchType() ) {
					case GameSynchMessage.GS_PAUSE:
						// pause
						aiIsPaused = true;
						break;

					case GameSynchMessage.GS_RESUME:
						// unpause
						aiIsPaused = false;
						break;

					case GameSynchMessage.GS_INTERROUND:
						aiPrepareForRound();
						aiSendMessage( MessageFactory.getGameSynchMessage( GameSynchMessage.GS_INTERROUND ) );
						aiDelay( 0.75f, 1.0f, 4.0f );
						// ready for new round
						aiSendMessage( MessageFactory.getGameSynchMessage( GameSynchMessage.GS_START_ROUND ) );
						break;
				}
				break;

			case MessageFactory.MSG_COIN_TOSS:
				// coin toss
				aiRound = -1;
				aiMaxRowThisRound = 0;
				aiPrepareForRound();
				aiSendMessage( MessageFactory.getCoinTossMessage( game ) );
				aiDelay( 0.75f, 1.0f, 3.0f );
				// ack coin toss
				aiSendMessage( MessageFactory.getGameSynchMessage( GameSynchMessage.GS_START_ROUND ) );
				aiGotCoinTossPacket = true;
				break;

			case MessageFactory.MSG_SUBMIT:
				// word submitted
				SubmitMessage sm = (SubmitMessage)m;
				addObviousWordVariants( sm.getWord() );
				break;
		}
	}

	private void aiPrepareForRound() {
		// aiMaxRowThisRound is -1 until the AI plays a row, so repeated round-start signals
		// without a turn in between count as one round.
		if( aiMaxRowThisRound >= 0 ) {
			aiRound++;
			log( "Round: " + aiRound );
			aiMaxRowThisRound = -1;
			synchronized( aiObviousWordStack ) {
				aiObviousWordStack.clear();
				aiAddedObviousSubstrings = false;
			}
			aiHasStrategicPlay = false;
		}
	}

	private float aiAdjustSkillLevel() {
		int diff = game.localPlayer.getScore() - remotePlayer.getScore();
		if( diff != 0 ) {
			float adapt = aiFloatingSkill > 0.6f ? 0.02f : 0.04f;
			float amt = diff / 5f;
			if( aiEmulateHuman ) {
				// human emulation adapts more slowly when the local player is ahead
				amt = diff > 0 ? diff / 15f : diff / 10f;
			} else {
				amt = diff / 5f;
			}
			aiFloatingSkill += adapt * amt;
			// The lower bound is 0.4 below the base skill and the upper bound is 1.5 times the
			// base. For example, a base of 0.5 floats within 0.1 to 0.75; the second clamp then
			// keeps it within 0 to 1.
			aiFloatingSkill = MathUtils.clamp( aiFloatingSkill, aiBaseSkill - 0.4f, aiBaseSkill + aiBaseSkill / 2f );
			aiFloatingSkill = MathUtils.clamp( aiFloatingSkill, 0, 1 );
		}
		// A weak floating skill is raised back to the base, or to 0.33 if the base is higher, so a
		// low skill set by adaptation does not last past one turn.
		if( aiFloatingSkill < 0.33f && aiFloatingSkill < aiBaseSkill ) {
			aiFloatingSkill = Math.min( aiBaseSkill, 0.33f );
		}
		log( "Floating skill: " + aiFloatingSkill );

		// About one turn in 24, a human emulator plays at full skill if it trails by more than 20,
		// otherwise at zero skill.
		if( aiEmulateHuman && MathUtils.randomBoolean( 0.04167f ) ) {
			return diff > 20 ? 1 : 0;
		}
		return aiFloatingSkill;
	}

	private void aiTakeATurn() throws InterruptedException {
		if( game.gameScreen.isLocalPlayersTurn() || !game.gameScreen.isRoundStarted() || game.session.getCurrentLevel().getProgress() != Progress.PLAYING ) {
			aiDelay( 0.50f, 0.50f, 0.50f );
			return;
		}

		// Read by Eval, aiPurchase and the editing messages for the rest of the turn.
		aiRowNum = game.gameScreen.getCurrentRow(); // set to -1 once turn is over
		aiRow = game.gameScreen.board.getRow( aiRowNum );
		aiMaxRowThisRound = Math.max( aiRowNum, aiMaxRowThisRound );
		float effectiveSkill = aiAdjustSkillLevel();

		// decide what the AI should do this turn
		final char strategy = aiDetermineStrategyForTurn( effectiveSkill );

		switch( strategy ) {
			case 0:
				// if strategy is a null char, the round is finished; wait a moment
				aiDelay( 0.2f, 0.2f, 0.2f );
				break;

			case ' ': // ' ' = play word
				aiTakeAWordTurn( effectiveSkill );
				aiHasStrategicPlay = false;
				break;

			case '/': // '/' = demolish
			case ';': // ';' = switch
			case '<': // '<' = move wall
			case '@': // '@' = robot
			case '{': // '{' = dictionary
				aiDelay( 2f, 2f, 3f );
				aiPurchase( strategy );
				float postPurchaseDelay = 2f;
				if( strategy == '@' ) {
					postPurchaseDelay = 4f;
				}
				aiDelay( postPurchaseDelay, postPurchaseDelay, postPurchaseDelay * 1.5f );
				break;

			default:
				throw new AssertionError();
		}

		aiRowNum = -1;
		aiRow = null;

		// Adds a short pause after every turn, on top of the strategy delays, before the loop
		// checks the queue again.
		Thread.sleep( 333 );
	}

	private char aiDetermineStrategyForTurn( float effectiveSkill ) {
		final char strategy;

		// Past the last row the round is over, and returning 0 makes the turn only wait.
		if( aiRowNum >= game.session.getCurrentLevel().getRowCount() ) {
			return 0;
		}

		final int gems = remotePlayer.getGemCount();
		// With no gems no bonus can be bought, so no further evaluation is needed.
		if( gems == 0 ) {
			log( "Strategy: play word (no gems)" );
			return ' ';
		}

		// determine if we are in an advanced stage of the endgame
		if( aiRound == MultiplayerSession.NUM_ROUNDS - 1 && aiRowNum >= game.session.getCurrentLevel().getRowCount() - 4 ) {
			// if it is, determine what the end game plan will be
			strategy = aiDetermineEndGameStrategy( effectiveSkill, aiRowNum );
			if( strategy != ' ' ) {
				log( "Strategy: endgame play" );
				return strategy;
			}
		}

		// evaluate this row to find the points, strategic value, etc.
		Eval t0R = new Eval( aiRowNum );

		// if too far behind, consider buying a robot

		int dScore = localPlayer.getScore() - remotePlayer.getScore();
		if( dScore > 20 ) {
			// Starts at zero at a 20-point deficit and grows with the gap: 35 points behind on a
			// row worth 3 gives (35-20)/15*3 = 3.
			float robotValue = (dScore - 20) / 15f * t0R.pointValue;
			if( aiCommitToPurchase( effectiveSkill, '@', robotValue ) ) {
				aiHasStrategicPlay = false;
				log( "Strategy: buy robot" );
				return '@';
			}
		}

		// if strategic play on last turn, see if we still have it
		if( aiHasStrategicPlay ) {
			// have enough gems to buy robot?
			if( aiCommitToPurchase( effectiveSkill, '@', t0R.strategicValue ) ) {
				aiHasStrategicPlay = false;
				log( "Strategy: complete strategic play with robot" );
				return '@';
			} else {
				log( "Strategy: complete strategic play" );
				return ' ';
			}
		}

		Eval t1R = new Eval( aiRowNum + 1 );

		// gems on the next row count against it
		if( t1R.gems > 0 ) {
			// Subtracted after t1R is built, so only this comparison sees the penalty; the Eval
			// itself keeps its full strategic value.
			t1R.strategicValue -= 1.5f;
		}

		if( t0R.strategicValue < t1R.strategicValue ) {
			float passValue = t1R.pointValue - t0R.pointValue;

			// if the point gain is small, compare how hard the rows are to fit instead
			if( passValue < 1 && t0R.fitDifficulty > 0.5f ) {
				passValue = t0R.fitDifficulty - t1R.fitDifficulty;
			}

			if( passValue > 0 ) {
				Eval t2R = new Eval( aiRowNum + 2 );
				Eval t3R = new Eval( aiRowNum + 3 );

				// speculatively compare the values of staying vs leaving
				float passPremium = (t1R.pointValue + t3R.pointValue) - (t0R.pointValue + t2R.pointValue);

				// if staying is worse in the long run, consider passing
				if( passPremium >= 0 ) {
					if( aiCommitToPurchase( effectiveSkill, ';', passValue ) ) {
						log( "Strategy: pass turn for better position" );
						return ';';
					}
				}
			}
		}

		if( !t0R.hasMPPass ) {
			// consider moving the wall on the next row
			if( aiRowNum + 1 < game.session.getCurrentLevel().getRowCount() ) {
				BoardRow nextRow = game.gameScreen.board.getRow( aiRowNum + 1 );
				int mwCol = nextRow.getMovingWallColumn();
				if( mwCol > 0 ) {
					// mwCol indexes solnDist, so a moving wall column above 8 throws; the added
					// term is the share of solutions of that length that the opponent loses.
					float value = t1R.valueLostOnWallMove + solnDist[mwCol];

					// only if moving a wall is really advantageous do we do it;
					// moving a wall near the end needs a larger advantage
					boolean ok = (value >= 1 && mwCol < 6 || value >= 2 && mwCol < 8);
					if( ok ) {
						if( aiCommitToPurchase( effectiveSkill, '<', value ) ) {
							log( "Strategy: decrease opponent plays" );
							return '<';
						}
					}
				}
			}
		}

		float robotAggroMod = aiPurchaseAggression - 0.95f;
		// randomBoolean with a probability of zero or less never succeeds, so this only fires when
		// the aggression exceeds 0.95. Aggression drawn in 0.7 to 1.3 gives at most a 35% chance
		// here.
		if( t0R.strategicValue > 1 && MathUtils.randomBoolean( robotAggroMod ) ) {
			if( aiCommitToPurchase( effectiveSkill, '@', t0R.strategicValue ) ) {
				log( "Strategy: aggressively buy robot" );
				return '@';
			}
		}

		// otherwise, just play a word
		log( "Strategy: play word" );
		return ' ';
	}

	private char aiDetermineEndGameStrategy( float effectiveSkill, int row ) {
		int turnsLeft;
		if( row < game.session.getCurrentLevel().getRowCount() - 2 ) {
			// Turns alternate between players, so with three or four rows left the AI gets two
			// more turns, and one turn with fewer rows.
			turnsLeft = 2;
		} else {
			turnsLeft = 1;
		}

		int gems = remotePlayer.getGemCount();

		log( "Strategy: examinging endgame strategies" );

		// if we can afford a robot for every remaining turn, buy one, unless
		// emulating a human who may not see it
		if( gems >= aiBonusCost( '@' ) * turnsLeft ) {
			// On the last turn the robot is always bought. With two turns left, a human emulator
			// buys it only with probability 1.5 times the skill, so a skill of 0.67 or more always
			// buys.
			if( turnsLeft == 1 || !aiEmulateHuman || MathUtils.randomBoolean( effectiveSkill * 1.5f ) ) {
				return '@';
			}
			return ' ';
		}

		if( turnsLeft == 2 && gems >= aiBonusCost( '@' ) ) {
			Eval t1 = new Eval( row );
			// Row + 2 is the AI's next row, because the opponent plays row + 1.
			Eval t2 = new Eval( row + 2 );

			// if the gems from this row would pay for another robot next turn
			if( t1.gems + gems - aiBonusCost( '@' ) >= aiBonusCost( '@' ) ) {
				return '@';
			}

			// if this row is worth more than our next one
			if( t1.pointValue > t2.pointValue ) {
				return '@';
			}

			// on equal points, compare strategic value
			if( t1.pointValue == t2.pointValue && t1.strategicValue > t2.strategicValue ) {
				return '@';
			}
		}

		return ' ';
	}

	private boolean aiCommitToPurchase( float effectiveSkill, char bonus, float modifier ) {
		switch( bonus ) {
			case '/':
				log( "Buy demolish?" );
				break;
			case ';':
				log( "Buy switch?" );
				break;
			case '<':
				log( "Buy move wall?" );
				break;
			case '@':
				log( "Buy robot?" );
				break;
			default:
				log( "Buy X?" );
				break;
		}

		int cost = aiBonusCost( bonus );
		int gems = remotePlayer.getGemCount();

		// A zero or negative price means the bonus is not offered, and the AI never spends gems it
		// does not hold.
		if( cost < 1 || cost > gems ) {
			return false;
		}

		// pBurnAGem is indexed by the gem count, so a bank above 5 gems throws
		// ArrayIndexOutOfBoundsException; the cost check above only keeps gems from being below
		// cost. The skill factor never drops under 0.5, so weak AIs still buy at half their
		// full-skill rate.
		float pBuy = pBurnAGem[gems] * aiPurchaseAggression * Math.max( effectiveSkill, 0.5f ) * modifier;

		// make costlier bonuses less likely to be bought
		if( cost > 1 ) {
			// Divides by the gem cost, so a 2-gem bonus is half as likely as a 1-gem bonus with
			// otherwise equal inputs.
			pBuy /= cost;
		}

		return MathUtils.randomBoolean( pBuy );
	}

	private void aiPurchase( char bonus ) throws InterruptedException {
		aiDelay( 1, 1, 2 );

		aiSendMessage( MessageFactory.getPurchaseMessage( bonus, aiRowNum ) );

		aiDelay( 0.5f, 0.5f, 0.5f );
	}

	private int aiBonusCost( char bonus ) {
		StorePrices p = game.session.getCurrentLevel().getStorePrices();
		switch( bonus ) {
			case '/':
				return p.demolish;
			case ';':
				return p.swapPlayers;
			case '<':
				return p.movingWalls;
			case '@':
				return p.robot;
			case '{':
				return p.dictionary;
		}
		throw new AssertionError();
	}

	private void aiTakeAWordTurn( float effectiveSkill ) throws InterruptedException {
		String word = aiChooseWord( effectiveSkill );

		if( word == null ) {
			Gdx.app.log( "MultiplayerLink", "no solutions!" );

			// no word fits: demolish if we can afford it
			int cost = aiBonusCost( '/' );
			// Demolish is bought whenever it is affordable, with no random chance involved.
			if( remotePlayer.getGemCount() >= cost ) {
				aiPurchase( '/' );
			}
		} else {
			// type it out, then send the word
			// (now and then for human emulation, type a pseudoword to correct)
			if( aiEmulateHuman && MathUtils.randomBoolean( 1 / 20f ) ) {
				aiTypeAndDeletePseudoword();
			}
			aiEmulateTyping( word );

			aiSendMessage( MessageFactory.getSubmitMessage( word, aiRowNum ) );
		}
	}

	private String aiChooseWord( float effectiveSkill ) throws InterruptedException {
		RowSolver.ParametricSolver rs = RowSolver.SHARED_SOLVER;
		rs.setNoRobotsWordRejected( true );

		String word;

		float skill = effectiveSkill;
		float pPrioritizing;

		// randomly vary the target skill around the effective skill, unless
		// the skill is low or a strategic play is planned
		if( !aiHasStrategicPlay && effectiveSkill > 0.35f ) {
			float var = effectiveSkill - 0.35f;
			var = MathUtils.clamp( (float)MathUtils.random.nextGaussian() * var, -var, var / 2 );
			skill = Math.min( effectiveSkill + var, 1 );
			log( "Gian skill: " + skill );
		}

		// map the AI skill level to the solver's quality scale and apply it
		skill = skillLevelToSolverQuality( skill );
		log( "Mapd skill: " + skill );
		rs.setSolutionQuality( skill );

		// odds of prioritizing bonus solutions are in proportion with skill
		pPrioritizing = aiHasStrategicPlay ? 1 : effectiveSkill;

		// valuable rows make prioritizing bonuses more likely
		if( pPrioritizing < 1 ) {
			Eval t0R = new Eval( aiRowNum );
			if( t0R.pointValue > 1 ) {
				// A row worth 3 points adds 0.75, so even weak AIs usually aim for bonuses on
				// valuable rows.
				pPrioritizing += t0R.pointValue / 4f;
			}
		}

		rs.setPrioritizeBonuses( MathUtils.randomBoolean( pPrioritizing ) );

		// now let the solver work
		rs.solveRow( game, game.session.getCurrentLevel(), aiRowNum, null, game.gameScreen.getPreviousSolution(), null );

		aiDecayWorkingMemory();

		// check if any of not-yet used, obvious options are better than this
		String obvious = aiMaybeChooseObviousWord( rs, skill );
		if( obvious != null ) {
			aiDelay( 2, 2, 3 );
			word = obvious;
		} else {
			// does a human find this answer obvious?
			if( aiEmulateHuman && !aiHasStrategicPlay && MathUtils.random() >= effectiveSkill / 2 ) {
				obvious = rs.getCommonSolutionNearQuality( skill );
				if( obvious != null ) {
					return obvious; // delay done in aiEmulateTyping()
				}
			}

			// nope, so use the output from the solver
			word = rs.getSolutionForQuality( skill );

			// remember reasonable variants for future plays
			addObviousWordVariants( word );

			switch( MathUtils.random( 1, 10 ) ) {
				case 1:
					aiDelay( 2, 4, 12 );
					break;
				case 2:
				case 3:
					aiDelay( 2, 3, 7 );
					break;
				case 4:
				case 5:
				case 6:
					aiDelay( 2, 2, 5 );
					break;
				case 7:
				case 8:
				case 9:
				case 10:
					aiDelay( 2, 2, 3 );
					break;
			}
		}
		return word;
	}

	private String aiMaybeChooseObviousWord( RowSolver.ParametricSolver solver, float effectiveSkill ) {
		String winner = null;
		synchronized( aiObviousWordStack ) {
			// add substrings of the puzzle word once per word
			if( !aiAddedObviousSubstrings ) {
				String puzzWord = game.session.getCurrentLevel().getPuzzle().getWord();
				int puzzLen = puzzWord.length();
				// A nested lock on the same monitor is reentrant and has no further effect.
				synchronized( aiObviousWordStack ) {
					// Starts are limited to three characters from the end so every substring is at
					// least three letters, and no substring runs past the puzzle word's end.
					for( int s = puzzLen - 3; s >= 0; --s ) {
						for( int len = 3; s + len <= puzzLen; ++len ) {
							String word = puzzWord.substring( s, s + len );
							addObviousWordVariants( word );
						}
					}
				}
				aiAddedObviousSubstrings = true;
			}

			// a word must at least match the target quality; each later pick is less likely
			float p = 1.0f;
			float maxQual = effectiveSkill;

			for( String obvious : aiObviousWordStack ) {
				float qual = solver.getQualityOfSolution( obvious );
				// Only a word at least as good as the best one chosen so far can replace it, so
				// the winner is the last accepted word scanned, not always the best.
				if( qual >= maxQual ) {

					if( aiEmulateHuman ) {
						float humanP = p;

						// rarer words are less likely to come to mind
						int rarity = Words.dict.getWordRarity( obvious );
						if( rarity == PackedTernaryTree.RARITY_UNCOMMON ) {
							humanP /= 1.5f;
						} else if( rarity == PackedTernaryTree.RARITY_RARE ) {
							humanP /= 2f;
						}

						if( MathUtils.random() > humanP ) {
							continue;
						}
					} else {
						if( MathUtils.random() > p ) {
							continue;
						}
					}

					winner = obvious;
					maxQual = qual;
					// Every accepted word lowers the chance of accepting another; with p = 0.3 the
					// third pick would need a 9% roll.
					p *= effectiveSkill;
				}
			}
			if( winner != null ) {
				// remove(Object) drops only the first copy, so duplicates can still be chosen
				// later.
				aiObviousWordStack.remove( winner );
			}
			return winner;
		}
	}

	private void aiEmulateTyping( String word ) throws InterruptedException {
		if( aiEmulateHuman ) {
			aiDelay( 0, 0.5f, 2f );
			// Starts at 1 and ends before the full word, so the last typed state is missing its
			// final letter; the submit message that follows carries the whole word.
			for( int i = 1; i < word.length(); ++i ) {
				if( i > 0 && MathUtils.randomBoolean( 1 / 20f ) ) {
					int typoLength = i;
					if( typoLength < 6 && MathUtils.randomBoolean( 0.2f ) ) {
						typoLength++;
					}
					// The prefix drops the letter at i - 1, so a typo replaces the most recently
					// typed letter onward.
					String prefix = word.substring( 0, i - 1 );
					String typo = Words.probabilisticNonWord( game.session.getCurrentLevel().getPuzzle().getWord(), prefix, typoLength, typoLength );
					char tile = aiRow.getBonus( i );
					// No typo is typed at a column with a fixed letter or a wall.
					if( (tile >= 'A' && tile <= 'Z') || tile == '#' ) {
						typo = null;
					}
					if( typo != null ) {
						aiSendEditingMessage( typo );
						aiDelay( 0.6f, 0.6f, 1f );
						aiSendEditingMessage( prefix );
						aiDelay( 0.4f, 0.4f, 1f );
					}
				}
				aiSendEditingMessage( word.subSequence( 0, i ) );
				aiDelay( 0.4f, 0.4f, 1f );
			}
		} else {
			for( int i = 1; i < word.length(); ++i ) {
				aiSendEditingMessage( word.subSequence( 0, i ) );
				aiDelay( 0.1f, 0.1f, 0.1f );
			}
		}
	}

	// type out a pseudoword and then correct it
	private void aiTypeAndDeletePseudoword() throws InterruptedException {
		String word = Words.probabilisticNonWord( game.session.getCurrentLevel().getPuzzle().getWord(), null, 3, 7 );
		if( word != null ) {
			for( int col = 0; col < word.length(); ++col ) {
				char tile = aiRow.getBonus( col );
				// The pseudoword is cut at the first wall or at a fixed letter it does not match,
				// so it never collides with the board. An empty result skips the whole false
				// attempt.
				if( tile == '#' || (tile >= 'A' && tile <= 'Z' && tile != word.charAt( col )) ) {
					word = word.substring( 0, col );
					if( word.length() == 0 ) {
						return;
					}
				}
			}

			for( int i = 0; i < word.length(); ++i ) {
				aiSendEditingMessage( word.subSequence( 0, i ) );
				aiDelay( 0.4f, 0.4f, 1f );
			}

			// Longer pseudowords are more likely to be cleared in one step: a 5-letter one has a
			// 50% chance.
			if( MathUtils.randomBoolean( word.length() * 0.1f ) ) {
				aiDelay( 0.4f, 0.8f, 2f );
				aiSendEditingMessage( "" );
			} else {
				for( int i = word.length() - 2; i >= 0; --i ) {
					aiSendEditingMessage( word.subSequence( 0, i ) );
					aiDelay( 0.2f, 0.3f, 0.5f );
				}
			}
			aiDelay( 0.5f, 0.5f, 0.75f );
		}
	}

	/**
	 * Decay the current obvious word working memory, making it less likely that
	 * obvious answers are used as favoured answers.
	 */
	private void aiDecayWorkingMemory() {
		synchronized( aiObviousWordStack ) {
			// Nothing is pruned until the stack holds at least 12 entries.
			if( aiObviousWordStack.size() >= 12 ) {
				// if there are duplicates, remove them along with words used by the player
				LinkedHashSet<String> temp = new LinkedHashSet<>( aiObviousWordStack );

				// Rebuilds only when duplicates exist; used words are otherwise left in place
				// until the next rebuild.
				if( temp.size() < aiObviousWordStack.size() ) {
					aiObviousWordStack.clear();
					Set<String> used = game.player.getUsedWords();
					for( String w : temp ) {
						if( !used.contains( w ) ) {
							aiObviousWordStack.add( w );
						}
					}
				}

				// human emulators also forget a few words at random
				if( aiEmulateHuman && aiObviousWordStack.size() >= 12 ) {
					int wordsToDecay = MathUtils.random( 1, 4 );
					float pDecay = 0.25f;
					// Only entries from index 4 up to 4 before the end may be forgotten, so the
					// newest and oldest four stay. After each removal the index and bound step
					// back so the shifted entry is checked, and the chance rises by 0.05 per step.
					for( int i = 4, max = aiObviousWordStack.size() - 4; i < max && wordsToDecay > 0; ++i ) {
						if( MathUtils.randomBoolean( pDecay ) ) {
							aiObviousWordStack.remove( i );
							--wordsToDecay;
							--max;
							--i;
						}

						pDecay += 0.05f;
					}
				}
			}
		}
	}

	/**
	 * Simulate a delay amount for the AI; delays are capped at 10 seconds.
	 * @param seconds delay when not emulating a human, in seconds
	 * @param humanMin minimum delay when emulating a human, in seconds
	 * @param humanMean scale of the gaussian delay when emulating a human
	 */
	private void aiDelay( float seconds, float humanMin, float humanMean ) throws InterruptedException {
		if( aiEmulateHuman ) {
			// Each delay is the larger of humanMin and humanMean times a standard gaussian sample,
			// so about half the draws fall back to humanMin. With (0.75, 1, 4), a sample of 0.6
			// gives 2.4 s and a sample of -0.3 gives 1 s; any result is then capped at 10 s.
			seconds = (float)Math.max( humanMin, humanMean * MathUtils.random.nextGaussian() );
		}
		// The cap applies in both modes, so a non-human delay above 10 s is also shortened to 10
		// s.
		seconds = Math.min( seconds, 10 );
		int millis = (int)(1000 * seconds);
		// Zero or negative delays skip the sleep, so aiDelay(0, ...) returns at once outside human
		// emulation.
		if( millis > 0 ) {
			Thread.sleep( millis );
		}
	}

	private void aiSendEditingMessage( CharSequence word ) {
		aiSendMessage( MessageFactory.getEditingMessage( word, aiRowNum ) );
	}

	private void aiSendMessage( AbstractMessage m ) {
		// The AI's message is fed to the local side as if it came from the network. The message
		// itself is kept until freeUsedMessages runs, at most about a second later.
		receiveMessage( m.getPacketData().clone() );
		usedMessagesToFree.add( m );
	}

	private void freeUsedMessages() {
		while( true ) {
			// Frees every queued message until the queue is empty; it is called from
			// processMessage and from dispose.
			AbstractMessage m = usedMessagesToFree.poll();
			if( m == null ) {
				break;
			}
			m.free();
		}
	}

	protected final void log( String s ) {
		// Logging is silenced in human emulation mode.
		if( !aiEmulateHuman ) {
			Gdx.app.log( "MultiplayerLink", s );
		}
	}

	private class Eval {
		public float fitDifficulty = 0, valueLostOnWallMove = 0, pointValue, strategicValue;
		public int minLen, maxLen = 9;
		public int gems;
		public boolean hasMPPass;

		public Eval( int rowNum, boolean asHuman ) {
			// Rows past the end leave every value at zero, apart from maxLen which stays 9.
			if( rowNum >= game.session.getCurrentLevel().getRowCount() ) {
				return;
			}

			boolean blocked = false;
			float addValue = 0, mulValue = 1;

			BoardRow row = game.gameScreen.board.getRow( rowNum );
			// Only columns 3 to 8 are scored; the first three columns are not considered at all.
			for( int col = 3; col < 9; ++col ) {
				// Once a wall is found, every later column is treated as a wall, so only the first
				// wall sets maxLen and valueLostOnWallMove.
				final char bonus = blocked ? '#' : row.getBonus( col );

				switch( bonus ) {
					case '_':
						fitDifficulty += solnDist[col];
						// minLen is set from the last empty column seen, not the first.
						minLen = col + 2;
						break;
					case '#':
						fitDifficulty += solnDist[col];
						if( !blocked ) {
							final char prevBonus = row.getBonus( col - 1 );
							switch( prevBonus ) {
								case ';':
								case '2':
									valueLostOnWallMove = 2f;
									break;

								case '3':
									valueLostOnWallMove = 3f;
									break;

								case '5':
									valueLostOnWallMove = 5f;
									break;

								case '+':
									if( remotePlayer.getGemCount() > 0 ) {
										valueLostOnWallMove = 1.5f;
									}
									break;

								case '$':
									valueLostOnWallMove = 1.5f;
									break;

								default:
									// letter
									if( prevBonus >= 'A' && prevBonus <= 'Z' ) {
										valueLostOnWallMove = 1.5f;
									}
									break;
							}
							maxLen = col;
							blocked = true;
						}
						break;
					case '$':
						addValue += 1.5f;
						++gems;
						break;
					case '+':
						// With asHuman false, '+' counts only when the local player holds gems;
						// with asHuman true, it uses the AI's gem count. Every caller passes
						// false.
						if( asHuman ) {
							if( remotePlayer.getGemCount() > 0 ) {
								addValue += 1.5f;
								++gems;
							}
						} else {
							if( localPlayer.getGemCount() > 0 ) {
								addValue += 1.5f;
								++gems;
							}
						}
						break;
					case '2':
						mulValue *= 2;
						break;
					case '3':
						mulValue *= 3;
						break;
					case ';': // pass
						// A pass square adds the next row's points, and this recurses once for
						// each consecutive row that has a pass.
						addValue += new Eval( rowNum + 1, asHuman ).pointValue;
						hasMPPass = true;
						break;

					default:
						// is a letter
						if( bonus >= 'A' && bonus <= 'Z' ) {
							addValue += 1.5f;
							fitDifficulty += solnDist[col] * 0.8f;
						}
				}
			}

			// Multipliers only apply to the base of 1 and are not applied to addValue. For
			// example, one gem and a '2' give 1.5 + 2 = 3.5.
			this.pointValue = addValue + mulValue;
			this.strategicValue = pointValue - fitDifficulty;
		}

		public Eval( int row ) {
			this( row, false );
		}
	}
}
