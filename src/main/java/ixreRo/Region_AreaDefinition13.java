/*
 * Grows a labelled vessel region from a seed voxel, then gives selected voxels of the combined map
 * the label of their nearest grown vessel voxel. R_A13 first runs a breadth-first growth that
 * records visit order in three coordinate lists and writes a running label into both arrays. It
 * then buckets those coordinates into cubic Mesh cells of MeshDistance voxels, so each
 * nearest-point search scans only nearby cells. Results go to arealist.txt and vessel.txt, and the
 * final count is returned.
 */
package ixreRo;

import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Region_AreaDefinition13 {

	public void Region_AreaDefinition13() {

		
	}



	/**
	 * Each mesh dimension must be at least the matching size divided by MeshDistance, since cell
	 * indices are coordinate/MeshDistance; a seed outside the arrays throws.
	 */
	public int R_A13(short regionx, short regiony, short regionz,
			short[][] regionareadef, short[][] regionvessel,
			int Width, int Height, int SliceNum,
			int MeshSliceNum, int MeshHeight, int MeshWidth,
			int MeshDistance, int countID){
		// p is the read position in the coordinate lists, which act as a FIFO queue: entries
		// before p are already expanded, and entries after it are waiting.
		int p=0;
		int x,y,z,i,j,k;
		int cx,cy,cz;
		int xx,yy,zz;
		int xt,yt,zt;
		int l;
		
		// flag2 marks voxels already queued, so no voxel joins the queue twice.
		boolean flag2[][] = new boolean[SliceNum][Width*Height];
		List<Short> xs = new ArrayList<Short>();
		List<Short> ys = new ArrayList<Short>();
		List<Short> zs = new ArrayList<Short>();
		// The seed gets 11 whatever it held and is queued even when its value is not 1; every
		// later label is computed from this stored 11.
		regionvessel[regionz][regiony*Width+regionx]=11;
		xs.add(regionx);
		ys.add(regiony);
		zs.add(regionz);
		
		for(cz=0;cz<SliceNum;cz++){
			for(cy=0;cy<Height;cy++){
				for(cx=0;cx<Width;cx++){
					flag2[cz][cx+cy*Width]=false;
				}
			}
		}
		flag2[regionz][regiony*Width+regionx]=true;
		
		boolean updata;
		
        IJ.log("Region Growing & ID");
		// Each pass expands one queued voxel, and the loop ends once p reaches the list size,
		// meaning no unexpanded voxel is left.
		do{
			updata=false;

			x=(xs.get(p)).shortValue();//.get(p)のp=0で最初の値regionxを取り出す、0から順に始まる
			y=(ys.get(p)).shortValue();
			z=(zs.get(p)).shortValue();
			
			// All 27 offsets of the 3×3×3 block are tried; the centre is skipped because it is
			// already flagged.
			for(j=-1;j<=1;j++){
				for(k=-1;k<=1;k++){
					for(l=-1;l<=1;l++){
						if(x+l>=0&&x+l<Width&&y+k>=0&&y+k<Height&&z+j>=0&&z+j<SliceNum){
							// A neighbour joins only if it is unflagged and still holds 1.
							if(!flag2[z+j][(y+k)*Width+(x+l)]
							&& regionvessel[z+j][(y+k)*Width+(x+l)]==1  ){
								xs.add((short)(x+l));
								ys.add((short)(y+k));
								zs.add((short)(z+j));
								flag2[z+j][(y+k)*Width+(x+l)]=true;
								countID++;
								// The label is 11 plus the running count, so the third voxel added
								// gets 14. The short label wraps once countID passes 32756.
								regionvessel[z+j][(y+k)*Width+(x+l)]=(short)(
										regionvessel[regionz][regiony*Width+regionx]+(short)countID);
								// regionareadef gets the same label, so grown vessel voxels carry
								// labels, not their combined value, when the selection below is
								// made.
								regionareadef[z+j][(y+k)*Width+(x+l)]=(short)(
										regionvessel[regionz][regiony*Width+regionx]+(short)countID);
							}
						}
					}
				}
			}
			p++;

			if(p<xs.size()){
				updata = true;
			}
		}while(updata);

		IJ.log("AreaDefinition");
 		long start=0,stop=0,erapsed=0;
        start = System.currentTimeMillis();

		// flag marks mesh cells that hold at least one grown voxel, and mesh holds their points.
		boolean[][][] flag = new boolean[MeshSliceNum][MeshHeight][MeshWidth];
		// A flag3 value of true means the voxel needs no search or has already had one.
		boolean flag3[][] = new boolean[SliceNum][Width*Height];
		
		int distance;
		double distance_A,distance_B,distance_C;
		int findx=0,findy=0,findz=0;
		boolean find;
		Mesh[][][] mesh = new Mesh[MeshSliceNum][MeshHeight][MeshWidth];
		// d_list stays null except at searched voxels, which is what the arealist.txt writer
		// checks.
		DistanceList[][][] d_list = new DistanceList[SliceNum][Height][Width];
		
		for(cz=0;cz<MeshSliceNum;cz++){
			for(cy=0;cy<MeshHeight;cy++){
				for(cx=0;cx<MeshWidth;cx++){
					flag[cz][cy][cx]=false;
					mesh[cz][cy][cx]=new Mesh();
				}
			}
		}

		// flag3 false marks the voxels that still get a nearest-vessel assignment
		for(cz=0;cz<SliceNum;cz++){
			for(cy=0;cy<Height;cy++){
				for(cx=0;cx<Width;cx++){
					if(regionareadef[cz][cy*Width+cx]==5){
						flag3[cz][cx+cy*Width]=false;
					}else{
						flag3[cz][cx+cy*Width]=true;
					}
				}
			}
		}
		
		
		//mesh list
		for(p=0;p<xs.size();p++){
			// Integer division maps a voxel to its cell: with MeshDistance 10, voxel (25, 3, 40)
			// goes to cell x 2, y 0, z 4, stored as [4][0][2].
			k=xs.get(p)/MeshDistance;
			j=ys.get(p)/MeshDistance;
			i=zs.get(p)/MeshDistance;
			flag[i][j][k]=true;
			mesh[i][j][k].Add(xs.get(p),ys.get(p),zs.get(p));
		}
		
		for(cz=0;cz<SliceNum;cz++){
			IJ.log(""+cz);
			// Memory use is logged once per slice as a progress trace.
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			IJ.log("Used Memory = "+(total-free));
			IJ.log("Free Memory = "+free);
			for(cy=0;cy<Height;cy++){
				for(cx=0;cx<Width;cx++){
					if(!flag3[cz][cy*Width+cx]){
						d_list[cz][cy][cx]=new DistanceList();
						distance=1;
						xt=cx/MeshDistance;
						yt=cy/MeshDistance;
						zt=cz/MeshDistance;
						// If the voxel's own cell holds vessel points, the first point stored
						// there gives an upper bound on the nearest distance.
						if(flag[zt][yt][xt]){
							//距離算出
								distance_B=Math.sqrt((mesh[zt][yt][xt].meshpointx.get(0)-cx)*(mesh[zt][yt][xt].meshpointx.get(0)-cx)
										+(mesh[zt][yt][xt].meshpointy.get(0)-cy)*(mesh[zt][yt][xt].meshpointy.get(0)-cy)+
										(mesh[zt][yt][xt].meshpointz.get(0)-cz)*(mesh[zt][yt][xt].meshpointz.get(0)-cz));
							distance_A=distance_B;
							// Any point closer than distance_B differs by less than distance_B on
							// each axis, so its cell is at most floor(distance_B/MeshDistance)+1
							// cells away; for example, 7.5 with MeshDistance 5 gives l = 2, a
							// 5×5×5 block of cells.
							l=(int)(distance_B/MeshDistance+1);
							for(zz=-l;zz<=l;zz++){
								for(yy=-l;yy<=l;yy++){
									for(xx=-l;xx<=l;xx++){
										if(xt+xx>=0&&xt+xx<MeshWidth&&yt+yy>=0&&yt+yy<MeshHeight&&zt+zz>=0&&zt+zz<MeshSliceNum
												&&flag[zt+zz][yt+yy][xt+xx]){
											for(p=0;p<mesh[zt+zz][yt+yy][xt+xx].meshpointx.size();p++){
													//距離算出
														distance_C=Math.sqrt(
																(mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p)
																		-cx)
																*(mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p)
																		-cx)
																+(mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p)
																		-cy)*(mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p)-cy)+
																	(mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p)
																			-cz)*(mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p)-cz));

													// A strictly smaller distance restarts the list with
													// that point's label, and an equal one appends, so
													// ties keep every label; the bound's own point is
													// met again in the scan and kept if nothing closer
													// came first.
													if(distance_A>distance_C){
														distance_A=distance_C;
														int meshx = mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p);
														int meshy = mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p);
														int meshz = mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p);
														d_list[cz][cy][cx].ListClear();
														d_list[cz][cy][cx].ListAdd(regionvessel[meshz][meshy*Width+meshx]);
													}else if(distance_A==distance_C){
														int meshx = mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p);
														int meshy = mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p);
														int meshz = mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p);
														d_list[cz][cy][cx].ListAdd(regionvessel[meshz][meshy*Width+meshx]);
													}
											}
										}
									}
								}
							}
							// Setting flag3 and continuing skips the shell search below, which
							// runs only for voxels whose own cell is empty.
							flag3[cz][cy*Width+cx]=true;
							continue;

						}
						find=false;
						// Shells of cells at Chebyshev distance 1, 2 and so on around the voxel's
						// cell are tested until a flagged cell is found; the seed is always
						// bucketed, so some cell is flagged and the loop ends.
						do{
							for(zz=-distance;zz<=distance;zz++){
								for(yy=-distance;yy<=distance;yy++){
									for(xx=-distance;xx<=distance;xx++){
										// The negated clause rejects cells inside the previous
										// shell, which were already found empty, so each pass
										// tests only the outer layer of the cube.
										if(!(-(distance-1)<=xx&&xx<=distance-1&&-(distance-1)<=yy&&yy<=distance-1&&-(distance-1)<=zz&&zz<=distance-1)//endlessを避ける&1ずつ決めた範囲距離を拡大
												&&xt+xx>=0&&xt+xx<MeshWidth&&yt+yy>=0&&yt+yy<MeshHeight&&zt+zz>=0&&zt+zz<MeshSliceNum
												&&flag[zt+zz][yt+yy][xt+xx]){//find mesh
											findx=xt+xx;findy=yt+yy;findz=zt+zz;
											find=true;
											// This break leaves only the x loop; the find checks
											// after the y and z loops carry it out of the rest.
											break;
										}
									}
								}
								if(find){
									break;
								}
							}
							if(find){
								break;
							}
							if(!find){
								distance++;
							}
						}while(!find);

						//meshの点の座標から距離計算
						distance_B=Math.sqrt((mesh[findz][findy][findx].meshpointx.get(0)-cx)*(mesh[findz][findy][findx].meshpointx.get(0)-cx)
								+(mesh[findz][findy][findx].meshpointy.get(0)-cy)*(mesh[findz][findy][findx].meshpointy.get(0)-cy)+
								(mesh[findz][findy][findx].meshpointz.get(0)-cz)*(mesh[findz][findy][findx].meshpointz.get(0)-cz));
						// The first point of the found cell sets the bound; that cell is the first
						// hit in scan order, not necessarily the closest cell.
						distance_A=distance_B;
						l=(int)(distance_B/MeshDistance+1);
						for(zz=-l;zz<=l;zz++){
							for(yy=-l;yy<=l;yy++){
								for(xx=-l;xx<=l;xx++){
									// Cells within distance-1 are skipped because the shell search
									// proved them empty; with distance 2 and l = 3, only cells
									// with some offset of magnitude 2 or 3 are scanned.
									if(!(-(distance-1)<=xx&&xx<=distance-1&&-(distance-1)<=yy&&yy<=distance-1&&-(distance-1)<=zz&&zz<=distance-1)
											&&xt+xx>=0&&xt+xx<MeshWidth&&yt+yy>=0&&yt+yy<MeshHeight&&zt+zz>=0&&zt+zz<MeshSliceNum
											&&flag[zt+zz][yt+yy][xt+xx]){
										for(p=0;p<mesh[zt+zz][yt+yy][xt+xx].meshpointx.size();p++){
												//距離算出
												distance_C=Math.sqrt(
														(mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p)-cx)*(mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p)-cx)
														+(mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p)-cy)*(mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p)-cy)+
														(mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p)-cz)*(mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p)-cz));

												if(distance_A>distance_C){
													distance_A=distance_C;
													int meshx = mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p);
													int meshy = mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p);
													int meshz = mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p);
													d_list[cz][cy][cx].ListClear();
													d_list[cz][cy][cx].ListAdd(regionvessel[meshz][meshy*Width+meshx]);
												}
												else if(distance_A==distance_C){
													int meshx = mesh[zt+zz][yt+yy][xt+xx].meshpointx.get(p);
													int meshy = mesh[zt+zz][yt+yy][xt+xx].meshpointy.get(p);
													int meshz = mesh[zt+zz][yt+yy][xt+xx].meshpointz.get(p);
													d_list[cz][cy][cx].ListAdd(regionvessel[meshz][meshy*Width+meshx]);
												}
										}
									}
								}
							}
						}
						flag3[cz][cy*Width+cx]=true;
					}
				}
			}
		}

		// This timing covers mesh building and the nearest-vessel search.
		stop = System.currentTimeMillis();
		erapsed = (stop - start);
		IJ.log("Write Time = "+(erapsed/1000.0)+"(s)");
		IJ.log("Write File");

		start = System.currentTimeMillis();
		//arealist.txt上にxyzとd_pointを記入
		FileWriter fw = null;
		try {
			// Each voxel and label pair gets one line: x, y and z, then the label, tab separated
			// with CRLF endings, so a tied voxel gets several lines.
			fw = new FileWriter("arealist.txt");
			for(cz=0;cz<SliceNum;cz++){
				for(cy=0;cy<Height;cy++){
					for(cx=0;cx<Width;cx++){
						if(d_list[cz][cy][cx]!=null){
							for(p=0;p<d_list[cz][cy][cx].d_point.size();p++){
								fw.write(cx+"\t"+cy+"\t"+cz+" \t"+d_list[cz][cy][cx].d_point.get(p)+"\r\n");
							}
						}
					}
				}
			}
			fw.close();
		} catch(IOException e){
			System.out.println(e);
		}

		stop = System.currentTimeMillis();
		erapsed = (stop - start);
		IJ.log("Write Time = "+(erapsed/1000.0)+"(s)");
		IJ.log("Write File");
		
		start = System.currentTimeMillis();

		//vessel.txt上にxyzとregionvesselの設定区域の値を記入
		try{
			// fw is reused, and vessel.txt lists grown voxels in visit order, seed first, with the
			// label now stored at each.
			fw = new FileWriter("vessel.txt");	
			for(p=0;p<xs.size();p++){
        		fw.write(xs.get(p)+"\t"+ys.get(p)+"\t"+zs.get(p)+" \t"+
        				regionvessel[zs.get(p)][ys.get(p)*Width+xs.get(p)]+"\r\n");
			}
			fw.close();
        } catch(IOException e) {
            System.out.println(e);
        }

		stop = System.currentTimeMillis();
		erapsed = (stop - start);
		IJ.log("Write Time = "+(erapsed/1000.0)+"(s)");
		
		// The returned count excludes the seed, which the caller adds back.
		return countID;
	}
}
