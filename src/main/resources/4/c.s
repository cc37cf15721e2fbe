3/c.map,/map0.png
4 28,d_l,10,8,,
8 3,3
7
>
