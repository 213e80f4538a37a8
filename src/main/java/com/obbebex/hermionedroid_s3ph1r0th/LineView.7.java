package com.obbebex.hermionedroid_s3ph1r0th;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;

/**
 * Container for draggable handle buttons; selID, isArc and isLine record which shape was touched
 * last, and each ArcBtn drives its own five handles.
 */
public class LineView extends FrameLayout{

	Button btnA;
	Button btnB;
	Button btnC;

	/**
	 * Stays -1 until a handle is touched; every ArcBtn touch then sets it to that arc's LineId.
	 */
	int selID=-1;

	/**
	 * Scratch outputs for rotate(), reused on every move event instead of allocated each time.
	 */
	PointF tempA = new PointF();
	PointF tempB = new PointF();
	PointF tempD = new PointF();
	PointF tempE = new PointF();

	/**
	 * Handle positions are kept as centres, while setX/setY take the top-left corner, so every
	 * placement subtracts this. With btnSize 40, half is 20 and a centre of (100,60) puts the view
	 * at (80,40). Integer division drops the remainder for an odd size.
	 */
	int half = btnSize/2;

	boolean isAdd = false;
	boolean isArc = false;
	boolean isLine = false;
	
	/**
	 * One arc with five handles: A and B are one pair, D and E the other, and C sits at the
	 * midpoint of whichever pair was dragged last. bx/by are centres in this layout's coordinates;
	 * pre_bx/pre_by hold the centre from the previous move.
	 */
	public class ArcBtn{
		int LineId;
		public PoinTs pBtnA;
		public PoinTs pBtnB;
		public PoinTs pBtnC;
		public PoinTs pBtnD;
		public PoinTs pBtnE;
		
		
		View btnA;
		View btnB;
		View btnC;
		View btnD;
		View btnE;
		

		FrameLayout.LayoutParams lpA; 
		FrameLayout.LayoutParams lpB; 
		FrameLayout.LayoutParams lpC; 
		FrameLayout.LayoutParams lpD; 
		FrameLayout.LayoutParams lpE; 
		
		float gapcx,gapcy;
		float dgree;
		
		
		boolean isBtnAdd=false;
		/**
		 * True after a D or E touch and false after A, B or C, so it records which pair moved
		 * last.
		 */
		boolean isDorE = false;
		/**
		 * Precondition: btnA and btnB of this ArcBtn are already set, or the first
		 * setOnTouchListener call throws. pBtnA to pBtnE must also be set before the first move
		 * event arrives.
		 */
		public void AddbtnC(View _btnC,View _btnD,View _btnE,int Id)
		{
			btnC =_btnC;
			btnD =_btnD;
			btnE =_btnE;
			
			LineId= Id;
			
			btnA.setOnTouchListener(new OnTouchListener() 
			{
				@Override
	             public boolean onTouch(View v, MotionEvent event) 
						{
						// Any touch on a handle ends add mode before this arc takes the selection.
						if(isAdd==true)
							{
							 	AddCancel();
							}
					
					selID = LineId;
					isArc = true;
					isLine = false;

					
					   	// Returning true below consumes the whole gesture, so MOVE and UP keep
					   	// coming to this listener.
					   	switch(event.getAction()) 
					   	{
					   		case MotionEvent.ACTION_DOWN:
				   		
				   				setColor(Color.YELLOW);
				   				selID = LineId;
								isArc = true;

								isLine = false;
								isDorE =false;
				   			
			     				break;
				   			case MotionEvent.ACTION_MOVE:
				   				isDorE =false;
			     				// The event is relative to the handle, so adding the view's own
			     				// position gives layout coordinates; the touch point becomes the
			     				// handle's new centre.
			     				pBtnA.bx =  v.getX() + event.getX();
			     				pBtnA.by = v.getY() + event.getY(); 

			     				v.setX(pBtnA.bx-half);
			     				v.setY(pBtnA.by-half);
			     				

			     				pBtnC.bx = (pBtnA.bx + pBtnB.bx)/2;
			     				pBtnC.by = (pBtnA.by + pBtnB.by)/2;
			     				
			     				pBtnC.dx = (pBtnA.dx + pBtnB.dx)/2;
			     				pBtnC.dy = (pBtnA.dy + pBtnB.dy)/2;
			     				
			     				
			     				btnC.setX(pBtnC.bx-half);
			     				btnC.setY(pBtnC.by-half);

			     				

			     				// How far C moved since the last event; D and E are shifted by the
			     				// same amount so they travel with the midpoint.
			     				gapcx=pBtnC.bx - pBtnC.pre_bx;
			     				gapcy=pBtnC.by - pBtnC.pre_by;
			     				
			     				// Must be updated after the gap is taken, or the next move would
			     				// add this step's motion a second time.
			     				pBtnC.pre_bx = pBtnC.bx ;
			     				pBtnC.pre_by = pBtnC.by ;
			     		
				     				pBtnD.dx = pBtnD.dx +gapcx;
				     				pBtnD.dy = pBtnD.dy +gapcy;
				     				
				     				pBtnE.dx = pBtnE.dx +gapcx;
				     				pBtnE.dy = pBtnE.dy +gapcy;
	
				     				
				     				// D and E are rotated about C by the angle from C toward B,
				     				// with rotate() writing into tempD and tempE.
				     				dgree = ddd(pBtnC,pBtnB);
				     				
				     				Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
				     				
				     				rotate(pBtnD.dx ,pBtnD.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempD);
				     				rotate(pBtnE.dx ,pBtnE.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempE);
				     				
				     				pBtnD.bx =tempD.x;
				     				pBtnD.by =tempD.y;
				     				
				     				pBtnE.bx =tempE.x;
				     				pBtnE.by =tempE.y;
				     				
				     				pBtnD.pre_bx = pBtnD.bx;
				     				pBtnD.pre_by = pBtnD.by;
				     				
				     				pBtnE.pre_bx = pBtnE.bx;
				     				pBtnE.pre_by = pBtnE.by;
				     				
				     				btnD.setX(pBtnD.bx-half);
				     				btnD.setY(pBtnD.by-half);
				     				
				     				btnE.setX(pBtnE.bx-half);
				     				btnE.setY(pBtnE.by-half);
				     			break;
				   			case MotionEvent.ACTION_UP:
				   				isDorE =false;
				   				setColor(Color.GREEN);
				   			break;
					   	}
				  // Redraw after every event so the drawing follows the handles.
				  invalidate();
				  return true;
			}
		});
			
		btnB.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn B");
		        }
		    });	
		
		btnB.setOnTouchListener(new OnTouchListener() 
		{
			@Override
             public boolean onTouch(View v, MotionEvent event) 
					{
					if(isAdd==true)
						{
						 	AddCancel();
						}

				
				selID = LineId;
				isArc = true;
				isLine = false;
				
			   	switch(event.getAction()) {
			   		case MotionEvent.ACTION_DOWN:
			   			setColor(Color.YELLOW);
			   			isDorE =false;
			   			 selID = LineId;
			 			isArc = true;
			 			isLine = false;
			 			
			     	break;
			   		case MotionEvent.ACTION_MOVE:

			   				isDorE =false;
			     				pBtnB.bx = v.getX() + event.getX();
			     				pBtnB.by = v.getY() + event.getY(); 

	
		     				v.setX(pBtnB.bx-half);
		     				v.setY(pBtnB.by-half);
	
		     				
		     				

		     				pBtnC.bx = (pBtnA.bx + pBtnB.bx)/2;
		     				pBtnC.by = (pBtnA.by + pBtnB.by)/2;
		     				
		     				pBtnC.dx = (pBtnA.dx + pBtnB.dx)/2;
		     				pBtnC.dy = (pBtnA.dy + pBtnB.dy)/2;
		     				
		     				
		     				btnC.setX(pBtnC.bx-half);
		     				btnC.setY(pBtnC.by-half);
	
		     				
	
		     				gapcx=pBtnC.bx - pBtnC.pre_bx;
		     				gapcy=pBtnC.by - pBtnC.pre_by;
		     				
		     				pBtnC.pre_bx = pBtnC.bx ;
		     				pBtnC.pre_by = pBtnC.by ;
		     		
			     				pBtnD.dx = pBtnD.dx +gapcx;
			     				pBtnD.dy = pBtnD.dy +gapcy;
			     				
			     				pBtnE.dx = pBtnE.dx +gapcx;
			     				pBtnE.dy = pBtnE.dy +gapcy;

			     				
			     				dgree = ddd(pBtnC,pBtnB);
			     				
			     				Log.e("TimeCheck","dgree:"+dgree+" isDorE:"+isDorE);
			     				
			     				rotate(pBtnD.dx ,pBtnD.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempD);
			     				rotate(pBtnE.dx ,pBtnE.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempE);
			     				
			     				pBtnD.bx =tempD.x;
			     				pBtnD.by =tempD.y;
			     				
			     				pBtnE.bx =tempE.x;
			     				pBtnE.by =tempE.y;
			     				
			     				pBtnD.pre_bx = pBtnD.bx;
			     				pBtnD.pre_by = pBtnD.by;
			     				
			     				pBtnE.pre_bx = pBtnE.bx;
			     				pBtnE.pre_by = pBtnE.by;
			     				
			     				btnD.setX(pBtnD.bx-half);
			     				btnD.setY(pBtnD.by-half);
			     				
			     				btnE.setX(pBtnE.bx-half);
			     				btnE.setY(pBtnE.by-half);
			     				
			     				
			     			
			    break;
			   	case MotionEvent.ACTION_UP:
		   			setColor(Color.GREEN);
		   			isDorE =false;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
			
		btnC.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn C");
		        }
		    });	
		
		btnC.setOnTouchListener(new OnTouchListener() 
			{
				@Override
	             public boolean onTouch(View v, MotionEvent event) 
						{
						if(isAdd==true)
							{
							 	AddCancel();
							}
					
					selID = LineId;
					isArc = true;
					isLine = false;
					
				   	switch(event.getAction()) 
				   	{
				   		case MotionEvent.ACTION_DOWN:
				   			isDorE =false;
				   			setColor(Color.YELLOW);
				   			 selID = LineId;
				 			 isArc = true;
				 			isLine = false;
				     	break;
				   		case MotionEvent.ACTION_MOVE:
				     				isDorE =false;
				   				// Dragging C moves the whole arc: every handle is shifted by C's
				   				// step since the previous event.
				   				pBtnC.bx =  v.getX()+event.getX() ;
					     			pBtnC.by = v.getY()+event.getY() ;
					     			
					     			float dx=pBtnC.bx - pBtnC.pre_bx;
					     			float dy=pBtnC.by - pBtnC.pre_by;
					     			pBtnC.pre_bx = pBtnC.bx ;
					     			pBtnC.pre_by = pBtnC.by ;
					     			
					     			v.setX(pBtnC.bx-half);
					     			v.setY(pBtnC.by-half);
					     			
					     			pBtnA.bx = pBtnA.bx+dx;
					     			pBtnA.by = pBtnA.by+dy;
					     			
					     			pBtnB.bx = pBtnB.bx+dx;
					     			pBtnB.by = pBtnB.by+dy;
					     			
					     			pBtnC.bx = pBtnC.bx+dx;
					     			pBtnC.by = pBtnC.by+dy;
					     			
					     			pBtnD.bx = pBtnD.bx+dx;
					     			pBtnD.by = pBtnD.by+dy;
					     			
					     			pBtnE.bx = pBtnE.bx+dx;
					     			pBtnE.by = pBtnE.by+dy;
					     			
					     			
					     			// Keeps D and E's previous centres equal to their current
					     			// ones, so later gap calculations start from here.
					     			pBtnD.pre_bx = pBtnD.bx ;
					     			pBtnD.pre_by = pBtnD.by ;
					     			pBtnE.pre_bx = pBtnE.bx ;
					     			pBtnE.pre_by = pBtnE.by ;
					     			
					     			btnA.setX(pBtnA.bx-half);
					     			btnA.setY(pBtnA.by-half);
					     			
					     			btnB.setX(pBtnB.bx-half);
					     			btnB.setY(pBtnB.by-half);
					     			
					     			btnD.setX(pBtnD.bx-half);
					     			btnD.setY(pBtnD.by-half);
					     			btnE.setX(pBtnE.bx-half);
					     			btnE.setY(pBtnE.by-half);
					     			
			    break;
			   	case MotionEvent.ACTION_UP:
		   			
			   		setColor(Color.GREEN);
			   		isDorE =false;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
			
		btnD.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn D");
		        }
		    });	
		
		btnD.setOnTouchListener(new OnTouchListener() 
		{
			@Override
             public boolean onTouch(View v, MotionEvent event) 
					{
					if(isAdd==true)
						{
						 	AddCancel();
						}
				
				selID = LineId;
				isArc = true;
				isLine = false;

				
			   	switch(event.getAction())
			   	{
			   		case MotionEvent.ACTION_DOWN:
			   			
			   			// A D or E touch marks the D–E pair as the one last moved.
			   			isDorE =true;
			   			
			   			setColor(Color.YELLOW);
			   			selID = LineId;
						isArc = true;
						isLine = false;
						
		     			break;
			   		case MotionEvent.ACTION_MOVE:
			   			isDorE =true;

	     				pBtnD.bx =  v.getX() + event.getX() ;
	     				pBtnD.by = v.getY() + event.getY() ;

	     				
	     				v.setX(pBtnD.bx-half);
	     				v.setY(pBtnD.by-half);
	     				

	     				// C follows the midpoint of D and E here, not of A and B.
	     				pBtnC.bx = (pBtnD.bx + pBtnE.bx)/2;
	     				pBtnC.by = (pBtnD.by + pBtnE.by)/2;
	     				
	     				pBtnC.dx = (pBtnD.dx + pBtnE.dx)/2;
	     				pBtnC.dy = (pBtnD.dy + pBtnE.dy)/2;
	     				
	     				
	     				btnC.setX(pBtnC.bx-half);
	     				btnC.setY(pBtnC.by-half);

	     				
	     				gapcx=pBtnC.bx - pBtnC.pre_bx;
	     				gapcy=pBtnC.by - pBtnC.pre_by;
	     				pBtnC.pre_bx = pBtnC.bx ;
	     				pBtnC.pre_by = pBtnC.by ;
	     		
		     				// A and B are offset by C's step, the same way D and E are when A or B
		     				// is dragged.
		     				pBtnA.dx = pBtnA.dx +gapcx;
		     				pBtnA.dy = pBtnA.dy +gapcy;
		     				
		     				pBtnB.dx = pBtnB.dx +gapcx;
		     				pBtnB.dy = pBtnB.dy +gapcy;
		     				
		     				
		     				
		     				// A and B turn by the angle from C toward D less 90 degrees; the A/B
		     				// handlers use the angle toward B with no offset.
		     				dgree = (ddd(pBtnC,pBtnD)-90);
		     				
	
		     				
		     				rotate(pBtnA.dx ,pBtnA.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempA);
		     				rotate(pBtnB.dx ,pBtnB.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempB);
		     			
		     				
		     				pBtnA.pre_bx = pBtnA.bx;
		     				pBtnA.pre_by = pBtnA.by;
		     				pBtnB.pre_bx = pBtnB.bx;
		     				pBtnB.pre_by = pBtnB.by;
		     				
		     				pBtnA.bx =tempA.x;
		     				pBtnA.by =tempA.y;
		     				pBtnB.bx =tempB.x;
		     				pBtnB.by =tempB.y;

		     				
		     				btnA.setX(pBtnA.bx-half);
		     				btnA.setY(pBtnA.by-half);
		     				
		     				btnB.setX(pBtnB.bx-half);
		     				btnB.setY(pBtnB.by-half);
		     				
		     				dgree = ddd(pBtnC,pBtnB);
		     				
			    break;
			   	case MotionEvent.ACTION_UP:
			   		setColor(Color.GREEN);
			   		isDorE =true;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
			

		btnE.setOnClickListener(new OnClickListener() {
			
	        
		        @Override
		        public void onClick(View v) {
		           Log.i("TimeCheck","Btn E");
		        }
		    });	
		
		btnE.setOnTouchListener(new OnTouchListener() 
		{
			@Override
             public boolean onTouch(View v, MotionEvent event) 
					{
					if(isAdd==true)
						{
						 	AddCancel();
						}
				
				selID = LineId;
				isArc = true;
				isLine = false;
				
			   	switch(event.getAction())
			   	{
			   		case MotionEvent.ACTION_DOWN:
			   			setColor(Color.YELLOW);
			   			selID = LineId;
						isArc = true;
						isLine = false;
						isDorE =true;
			     	break;
			   		case MotionEvent.ACTION_MOVE:
			   			isDorE =true;
		     				pBtnE.bx =  v.getX() + event.getX();
		     				pBtnE.by = v.getY() + event.getY(); 
		   	
		     				v.setX(pBtnE.bx-half);
		     				v.setY(pBtnE.by-half);
		     				
	
		     				pBtnC.bx = (pBtnD.bx + pBtnE.bx)/2;
		     				pBtnC.by = (pBtnD.by + pBtnE.by)/2;
		     				
		     				pBtnC.dx = (pBtnD.dx + pBtnE.dx)/2;
		     				pBtnC.dy = (pBtnD.dy + pBtnE.dy)/2;
		     				
		     				
		     				btnC.setX(pBtnC.bx-half);
		     				btnC.setY(pBtnC.by-half);
	
		     				
		     				gapcx=pBtnC.bx - pBtnC.pre_bx;
		     				gapcy=pBtnC.by - pBtnC.pre_by;
		     				pBtnC.pre_bx = pBtnC.bx ;
		     				pBtnC.pre_by = pBtnC.by ;
		     		
			     				pBtnA.dx = pBtnA.dx +gapcx;
			     				pBtnA.dy = pBtnA.dy +gapcy;
			     				
			     				pBtnB.dx = pBtnB.dx +gapcx;
			     				pBtnB.dy = pBtnB.dy +gapcy;
			     				
		     				
			     				dgree = (ddd(pBtnC,pBtnD)-90);
			     				
		
			     				
			     				rotate(pBtnA.dx ,pBtnA.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempA);
			     				rotate(pBtnB.dx ,pBtnB.dy ,pBtnC.bx ,pBtnC.by ,dgree , tempB);

			     				
			     				pBtnA.bx =tempA.x;
			     				pBtnA.by =tempA.y;
			     				pBtnB.bx =tempB.x;
			     				pBtnB.by =tempB.y;
			     				
			     				pBtnA.pre_bx = pBtnA.bx;
			     				pBtnA.pre_by = pBtnA.by;
			     				pBtnB.pre_bx = pBtnB.bx;
			     				pBtnB.pre_by = pBtnB.by;
			     				
			     				btnA.setX(pBtnA.bx-half);
			     				btnA.setY(pBtnA.by-half);
			     				
			     				btnB.setX(pBtnB.bx-half);
			     				btnB.setY(pBtnB.by-half);
			     				
			     				dgree = ddd(pBtnC,pBtnB);
			    break;
			   	case MotionEvent.ACTION_UP:
			   		setColor(Color.GREEN);
			   		isDorE =true;
			    break;
			}
	      invalidate();
		  return true;
		}
		});
		
		// Set only after all five listeners are attached.
		isBtnAdd=true;
		
		// The casts assume the handles are children of a FrameLayout; any other parent makes them
		// throw ClassCastException.
		lpA = (FrameLayout.LayoutParams)btnA.getLayoutParams();
		lpB = (FrameLayout.LayoutParams)btnB.getLayoutParams();
		lpC = (FrameLayout.LayoutParams)btnC.getLayoutParams();
		lpD = (FrameLayout.LayoutParams)btnD.getLayoutParams();
		lpE = (FrameLayout.LayoutParams)btnE.getLayoutParams();
		
		}
	}
}
